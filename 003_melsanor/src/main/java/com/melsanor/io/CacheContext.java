package com.melsanor.io;

public interface CacheContext {
}
