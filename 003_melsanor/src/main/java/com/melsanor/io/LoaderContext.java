package com.melsanor.io;

public interface LoaderContext {
}
