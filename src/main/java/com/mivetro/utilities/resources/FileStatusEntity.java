package com.mivetro.utilities.resources;

/**
 * A queued download: its state and who is told of its progress.
 */
public class FileStatusEntity {
    public IDownloadListener listener;
    public FileInfoStatus fileInfo;
    public IDownloadListener assetLoaderDelegate;
}
