package com.dorrevik.audio;

/**
 * A file to download: its URL, its expected size in bytes, and where to save it.
 */
public class DownloadTask {
    public String url;
    public long size;
    public String savePath;
}
