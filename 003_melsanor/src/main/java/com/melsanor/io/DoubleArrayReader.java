package com.melsanor.io;

public class DoubleArrayReader {
}
