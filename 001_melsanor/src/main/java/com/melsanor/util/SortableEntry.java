package com.melsanor.util;

public class SortableEntry {
}
