package com.melsanor.util;

public class GeometryUtil {
}
