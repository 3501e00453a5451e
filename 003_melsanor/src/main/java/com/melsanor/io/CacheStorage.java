package com.melsanor.io;

public class CacheStorage {
}
