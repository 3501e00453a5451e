package com.melsanor.io;

public interface StreamFactory {
}
