package com.melsanor.io;

public class TileCache {
}
