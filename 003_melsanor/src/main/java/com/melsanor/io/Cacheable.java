package com.melsanor.io;

public interface Cacheable {
}
