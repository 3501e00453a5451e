package com.melsanor.common;

public class PMIProfile {
}
