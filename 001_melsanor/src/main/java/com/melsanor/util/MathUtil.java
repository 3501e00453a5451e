package com.melsanor.util;

public class MathUtil {
}
