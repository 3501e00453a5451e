package com.melsanor.io;

public class CacheStream {
}
