package com.mivetro.utilities.resources;

import java.util.ArrayList;

/**
 * Resource loader callback
 */
public interface IArrayLoaderHelperListener
{
    /**
     * There is calls when all files downloaded
     * @param downloadFileInfoArrayList - list of all loaded files
     */
    void finishLoadingResources(ArrayList<DownloadFileInfo> downloadFileInfoArrayList);

    /**
     * When some error happened in ArrayLoaderHelper
     */
    void errorLoadingResourcesByHelper();
}
