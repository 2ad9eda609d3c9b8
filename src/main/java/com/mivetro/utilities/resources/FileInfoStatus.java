package com.mivetro.utilities.resources;

/**
 * Download state of one file. Sizes are in bytes; fullSize is 0 until the server tells it.
 */
public class FileInfoStatus {
    public String fileName;
    public String fileFullPath;
    public String url;
    public int loadedSize;
    public int fullSize;
    public boolean isReady;

    /**
     * Bytes still to download.
     */
    public int leftDownload() {
        return fullSize - loadedSize;
    }
}
