package com.melsanor.io;

public interface DataStreamable {
}
