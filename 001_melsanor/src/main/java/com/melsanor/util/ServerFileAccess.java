package com.melsanor.util;

public class ServerFileAccess {
}
