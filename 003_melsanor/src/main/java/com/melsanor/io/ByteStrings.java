package com.melsanor.io;

public class ByteStrings {
}
