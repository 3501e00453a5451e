package com.melsanor.io;

public interface AttributeStream {
}
