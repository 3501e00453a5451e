package com.melsanor.io;

public class IOStore {
}
