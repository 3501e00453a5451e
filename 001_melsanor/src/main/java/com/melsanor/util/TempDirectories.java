package com.melsanor.util;

public class TempDirectories {
}
