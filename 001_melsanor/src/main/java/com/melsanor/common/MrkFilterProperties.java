package com.melsanor.common;

public class MrkFilterProperties {
}
