package com.melsanor.io;

public class StreamUtils {
}
