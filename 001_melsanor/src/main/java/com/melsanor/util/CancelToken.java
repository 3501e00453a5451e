package com.melsanor.util;

public class CancelToken {
}
