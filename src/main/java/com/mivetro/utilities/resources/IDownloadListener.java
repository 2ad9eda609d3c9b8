package com.mivetro.utilities.resources;

/**
 * Resources loading callbacks
 */
public interface IDownloadListener
{
    /**
     * There is calls when some one downloading something
     */
    void startLoading(String fileName);

    /**
     * There is calls when all file was downloaded
     */
    void finishLoading(String fileName);

    /**
     * This calls when some error occurred
     */
    void errorLoadingResource(String fileName);

    /**
     * Calls every time when downloading process downloading chunk
     */
    void receiveData(int dataLength);
}
