package com.dorrevik.data.to;

/**
 * A cached file: where it lies and what kind it is.
 */
public class CacheEntry {
    public String path;
    public int type;
}
