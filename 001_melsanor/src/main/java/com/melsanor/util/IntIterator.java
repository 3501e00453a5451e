package com.melsanor.util;

public class IntIterator {
}
