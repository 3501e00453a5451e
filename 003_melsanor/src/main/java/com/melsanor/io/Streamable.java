package com.melsanor.io;

public interface Streamable {
}
