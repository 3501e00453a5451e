package com.melsanor.util;

public class PathUtil {
}
