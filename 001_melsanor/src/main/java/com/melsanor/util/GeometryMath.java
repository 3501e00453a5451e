package com.melsanor.util;

public class GeometryMath {
}
