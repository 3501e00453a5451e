package com.melsanor.io;

public class StreamUtil {
}
