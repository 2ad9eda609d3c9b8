package com.mivetro.utilities.resources;

/**
 * CacheManager's record of one cached file.
 */
public class CacheFile {
    public String fileName;
    public int size;
    public long timeCreated;
}
