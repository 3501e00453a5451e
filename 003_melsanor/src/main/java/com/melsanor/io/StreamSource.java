package com.melsanor.io;

public interface StreamSource {
}
