package com.melsanor.common;

public class OfflineFileOptions {
}
