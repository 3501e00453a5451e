package com.melsanor.io;

public class ByteArrayStream {
}
