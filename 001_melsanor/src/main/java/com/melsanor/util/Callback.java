package com.melsanor.util;

public class Callback {
}
