package com.melsanor.util;

public class VectorMath {
}
