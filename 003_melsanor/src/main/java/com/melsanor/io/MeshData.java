package com.melsanor.io;

public class MeshData {
}
