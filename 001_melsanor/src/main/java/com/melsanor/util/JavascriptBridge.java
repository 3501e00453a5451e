package com.melsanor.util;

public class JavascriptBridge {
}
