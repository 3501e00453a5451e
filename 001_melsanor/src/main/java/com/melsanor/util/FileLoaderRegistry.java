package com.melsanor.util;

public class FileLoaderRegistry {
}
