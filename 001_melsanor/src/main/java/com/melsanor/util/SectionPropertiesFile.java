package com.melsanor.util;

public class SectionPropertiesFile {
}
