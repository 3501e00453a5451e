package com.melsanor.io;

public class BinaryWriter {
}
