package com.melsanor.io;

public interface TypedDataInput {
}
