package com.melsanor.io;

public class ObjectTable {
}
