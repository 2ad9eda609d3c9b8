package com.mivetro.utilities.resources;

/**
 * One file of an ArrayLoaderHelper batch.
 */
public class DownloadFileInfo {
    public boolean allowResume;
    public String fileName;
    public String URL;
}
