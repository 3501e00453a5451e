package com.melsanor.io;

public class PagedDataStream {
}
