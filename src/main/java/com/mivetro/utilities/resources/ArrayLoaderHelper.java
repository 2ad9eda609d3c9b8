/*
 * Collects resource URLs not yet in the ResourceManager cache, downloads them as one batch, and
 * tells a listener once every one has finished. addNewForLoad fills the wait list. startLoad hands
 * its URLs to ResourceManager.loadUrl with this object as the download listener. finishLoading
 * moves finished entries from the wait list to the downloaded list, and once the wait list is
 * empty the listener receives the downloaded list.
 */
package com.mivetro.utilities.resources;

import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Log;

import java.util.ArrayList;

public class ArrayLoaderHelper implements IDownloadListener
{

    private ArrayList<DownloadFileInfo> wait = new ArrayList<DownloadFileInfo>();
    private ArrayList<DownloadFileInfo> downloaded = new ArrayList<DownloadFileInfo>();

    public IArrayLoaderHelperListener listener;

    public void setListener(IArrayLoaderHelperListener listener)
    {
        this.listener = listener;
    }

    public void addNewForLoad(String url, boolean allowResume)
    {
        try {
            String fileName = ResourceManager.convertURLToFileName(url);
            // URLs already cached are left out, so they never hold up the batch.
            if ( !ResourceManager.getInstance().isLoaded(fileName) ) {
                DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
                downloadFileInfo.allowResume = allowResume;
                downloadFileInfo.fileName = fileName;
                downloadFileInfo.URL = url;
                wait.add(downloadFileInfo);
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "ArrayLoaderHelper", "addNewForLoad", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Start load and callback that information about will send to your class
     */
    public void startLoad()
    {
        try {
            // Cleared only here, so a second startLoad reports just the files of its own batch.
            downloaded.clear();
            if ( wait.size() == 0 )
            {
                // With nothing to load, the listener is called at once and receives the empty wait
                // list.
                if (listener != null) listener.finishLoadingResources(wait);
            }
            else
            {
                ArrayList<String> list = new ArrayList<>();
                for ( DownloadFileInfo downloadFileInfo : wait )
                {
                    list.add(downloadFileInfo.URL);
                }
                ResourceManager.getInstance().loadUrl(list, this);
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "ArrayLoaderHelper", "startLoad", e.getMessage());
            e.printStackTrace();
        }
    }



    public boolean isLoaded()
    {
        return wait.size() == 0;
    }



    @Override
    public void errorLoadingResource(String fileName) {
        // The failed entry stays in the wait list, so isLoaded stays false until a finishLoading
        // arrives for that file.
        if (listener != null) listener.errorLoadingResourcesByHelper();
    }

    @Override
    public void startLoading(String fileName) {

    }

    @Override
    public void finishLoading(String fileName) {
        try
        {
            Log.log("");
            if (wait.size() == 0) {
                Log.log("Some error");
            } else {
                // Walks backwards so that removing an entry does not shift the entries still to be
                // checked. Duplicate entries for the same file all move together.
                for (int i = wait.size() - 1; i >= 0; i--) {
                    if (wait.get(i).fileName.equals(fileName)) {
                        downloaded.add(wait.remove(i));
                    }
                }
                if (wait.size() == 0 && listener != null)
                    listener.finishLoadingResources(downloaded);
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "ArrayLoaderHelper", "finishLoading", e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public void receiveData(int size) {

    }
}
