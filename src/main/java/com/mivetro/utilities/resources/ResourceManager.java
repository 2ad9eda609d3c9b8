/*
 * Queues download requests and hands them one at a time to a single ResourceLoader, naming each
 * cached file from a hash of its URL and keeping it in the folder chosen by initialize, which must
 * run before any path is built. The entry at the head of waiting is the one given to the loader.
 * The loader reports back through the IDownloadListener methods here, which drop the head, update
 * CacheManager and FileSavedValidator, and start the next entry. Since the loader works
 * synchronously, a loadUrl call keeps downloading on the calling thread until the queue is empty.
 * FileSavedValidator, not files, decides whether a name counts as fully saved.
 */
package com.mivetro.utilities.resources;

import android.content.Context;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Hash;
import com.mivetro.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class ResourceManager implements IDownloadListener
{
    /**
     * FIFO list with one entity per loadUrl call, so the same name can appear more than once.
     */
    private ArrayList<FileStatusEntity> waiting;
    /**
     * Maps a name to the first entity registered for it; errorLoadingResource, removeFile and
     * removeLink remove names from it.
     */
    private Hashtable<String, FileStatusEntity> files;
    private ResourceLoader loader;
    private String cacheFolder;
    private static ResourceManager instance;
    /**
     * Only the URL text after this marker is hashed, so URLs that differ only before it map to the
     * same file.
     */
    private static final String Creatives = "/creatives/";
    
    public ResourceManager()
    {
        waiting = new ArrayList<FileStatusEntity>();
        files = new Hashtable<String, FileStatusEntity>();
        loader = new ResourceLoader();
        loader.setListener(this);
    }
    
    /**
     * The name is the Hash.hashMD5 of the URL part after "/creatives/" (or the whole URL), plus
     * the path's text from its last '.'. For ".../creatives/a/b.png?v=1" that is
     * hashMD5("a/b.png?v=1") + ".png". A null URL gives "emptyName", and a URL whose path has no
     * '.' after its last '/' gives the bare hash of the whole URL.
     */
    public static String convertURLToFileName(String url)
    {
        String result;
        
        if (url == null)
            result = "emptyName";
        else
        {        
            String path = url.indexOf('?') == -1 ? url : url.substring(0, url.indexOf('?'));
            int extensionIndex = path.lastIndexOf(".");
            if (extensionIndex == -1 || extensionIndex < path.lastIndexOf('/'))
            {
                Log.log("[ResourceManager][convertURLToFileName] Can't parse file extension.");
                return Hash.hashMD5(url);
            }

            // The marker is searched for in the full URL, query included.
            int index = url.indexOf(Creatives);
            if (index == -1)
            {
                index =  0;
            }
            else
                index = index + Creatives.length();

            String creativePath = url.substring(index);
            String fileExtension = path.substring(extensionIndex);

            String hash = Hash.hashMD5(creativePath);
            result = hash + fileExtension;
        }
        
        return result;
    }
    
    /**
     * cacheFolder is set by initialize.
     */
    public String pathToFile(String fileName)
    {        
        return cacheFolder + File.separator + fileName;
    }
    
    public String pathToFileFromURL(String fileURL)
    {        
        String name = convertURLToFileName(fileURL);
        return pathToFile(name);
    }

    public String pathToCacheDirectory()
    {
        return cacheFolder;
    }

    public static ResourceManager getInstance()
    {
        if (instance == null)
            instance = new ResourceManager();

        return instance;
    }

    public void initialize(Context context)
    {
        initializeCache(context);
    }

    public synchronized void loadUrl(final String url, final IDownloadListener listener)
    {
        String name = convertURLToFileName(url);
        loadUrl(url, name, listener);
    }

    /**
     * Each call below downloads while the loader is idle, so each file is usually fetched before
     * the next URL is even queued; the lock is reentrant, so these nested calls do not block.
     */
    public synchronized void loadUrl(final ArrayList<String> urls, final IDownloadListener listener)
    {
        for (String url : urls)
            loadUrl(url, listener);
    }

    public synchronized void loadUrl(final String url, String fileName, final IDownloadListener listener)
    {
        try
        {
            // A name already saved is reported to the listener at once and never queued.
            if (isLoaded(fileName))
            {
                listener.finishLoading(fileName);
                return;
            }


            Log.log("[ResourceManager][loadUrl] File: " + fileName);

            String filePath = pathToFile(fileName);

            FileInfoStatus status = new FileInfoStatus();
            status.fileName = fileName;
            status.fileFullPath = filePath;
            status.url = url;

            FileStatusEntity entity = new FileStatusEntity();
            entity.listener = listener;
            entity.fileInfo = status;

            // The first entity for a name is kept, so a repeat request does not replace the one
            // already registered.
            if (!files.containsKey(fileName))
                files.put(fileName, entity);

            waiting.add(entity);
            // This may run the entire download, and any queued after it, before loadUrl returns.
            tryDownloadNextFile();
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceManager", "loadUrl", e.getMessage());
            e.printStackTrace();
        }
    }    

    /**
     * Stops the download of fileName if it is the one at the head of the queue. Not synchronized,
     * since the download holds the lock: the thread running it drops the entry and goes on with
     * the queue.
     */
    public void cancelLoading(String fileName)
    {
        if (getLoadInfo(fileName) != null)
            loader.cancel();
    }

    /**
     * Only the head is checked, so a name queued behind it gives null.
     */
    public FileInfoStatus getLoadInfo(String fileName)
    {
        if (waiting.size() > 0 && waiting.get(0).fileInfo.fileName.equals(fileName))
            return waiting.get(0).fileInfo;
        else
            return null;
    }

    public boolean existFile(String pathToFile)
    {
        boolean hasFile = false;
        try
        {
            File file = new File(pathToFile);
            hasFile = file.exists();
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceManager", "existFile", e.getMessage());
            e.printStackTrace();
        }
        
        return hasFile;
    }

    public boolean existFileWithName(String fileName)
    {
        String path = pathToFile(fileName);
        return existFile(path);
    }

    /**
     * True as soon as a name is queued, whether or not its file is fully saved.
     */
    public boolean containFile(String fileName)
    {
        return files.containsKey(fileName);
    }

    /**
     * Does nothing while the loader is busy; the head then waits for a callback to call this
     * again.
     */
    private void tryDownloadNextFile()
    {
        try
        {
            if (waiting.size() == 0)
                return;

            FileStatusEntity entity = waiting.get(0);
            if (loader.isBusy() == false)
            {
                boolean isLoaded = isLoaded(entity.fileInfo.fileName);
                if (isLoaded)
                {
                    // A queued duplicate of a file saved meanwhile is answered without touching
                    // the loader.
                    entity.listener.finishLoading(entity.fileInfo.fileName);
                    waiting.remove(0);
                    tryDownloadNextFile();
                }
                else
                {
                    loader.load(entity);
                    // A canceled download returns without a callback, leaving its entry at the
                    // head.
                    if (waiting.size() > 0 && waiting.get(0) == entity)
                        errorLoadingResource(entity.fileInfo.fileName);
                }
            }
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceManager", "tryDownloadNextFile", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sources are tried in order: the file length on disk if saved, then the first queued entry
     * with a known size, then the registered entity, and otherwise 0.
     */
    private int fileSize(String fileName)
    {
        try
        {
            boolean isLoaded = isLoaded(fileName);
            if (isLoaded)
            {
                String fullPath = pathToFile(fileName);
                File file = new File(fullPath);

                return (int) file.length();
            }

            for (FileStatusEntity fileEntity : waiting)
            {
                if (fileEntity.fileInfo.fileName.equals(fileName) && fileEntity.fileInfo.fullSize > 0)
                    return fileEntity.fileInfo.fullSize;
            }

            if (files.containsKey(fileName))
                return files.get(fileName).fileInfo.fullSize;
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceManager", "fileSize", e.getMessage());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Clears every record of the file: the disk copy, the files entry, and the FileSavedValidator
     * and CacheManager records.
     */
    public void removeFile(String fileName)
    {
        Log.log("removeFile: " + fileName);
        try
        {
            String fullPath = pathToFile(fileName);

            File file = new File(fullPath);
            if (file.exists())
                file.delete();

            files.remove(fileName);
            FileSavedValidator.getInstance().remove(fileName);
            CacheManager.getInstance().removeFile(fileName);
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceManager", "removeFile", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * When the validator says no, the registered entity's isReady is cleared as well, so the two
     * cannot disagree afterwards.
     */
    public boolean isLoaded(String fileName)
    {
        FileStatusEntity entity = files.get(fileName);
        
        boolean isLoaded = FileSavedValidator.getInstance().isLoaded(fileName);        
        if (!isLoaded && entity != null)
            entity.fileInfo.isReady = false;
        
        return isLoaded;
    }

    // Tries external cache, then internal cache, then the files directory
    private void initializeCache(Context context)
    {
        try
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                File cacheFolder = context.getExternalCacheDir();
                if (cacheFolder != null)
                {
                    File cacheDir = new File(cacheFolder.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                    // The path is recorded before mkdir is tried, so a later stage replaces it
                    // only if this stage fails to create the folder.
                    this.cacheFolder = cacheDir.getAbsolutePath();

                    if (cacheDir.exists())
                    {
                        return;
                    }

                    if (cacheDir.mkdir())
                    {                        
                        return;
                    }
                }
            }
        } 
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ResourceManager", "initializeCache|Externl", ex.getMessage());
            Log.log("[ResourceManager][initializeCache] Can't get cache at external storage.");
        }        

        try
        {
            File cacheFolder = context.getCacheDir();
            if (cacheFolder != null)
            {
                File cacheDir = new File(cacheFolder.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                this.cacheFolder = cacheDir.getAbsolutePath();

                if (cacheDir.exists())
                {
                    return;
                }

                if (cacheDir.mkdir())
                {
                    return;
                }
            }
        } 
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ResourceManager", "initializeCache|Internal", ex.getMessage());
            Log.log("[ResourceManager][initializeCache] Can't get cache at internal storage.");
        }        
        
        try
        {
            File dataFolder = context.getFilesDir();
            if (dataFolder != null)
            {
                File pathDir = new File(dataFolder.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                this.cacheFolder = pathDir.getAbsolutePath();

                if (pathDir.exists())
                {
                    return;
                }

                // The last fallback keeps its path even if mkdir fails.
                pathDir.mkdir();
            }
        } 
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ResourceManager", "initializeCache|DataDir", ex.getMessage());
            Log.log("[ResourceManager][initializeCache] Can't get path at internal storage.");
        }
    }
    
    /**
     * Forgets only the mapping; the file on disk and its validator and cache records stay.
     */
    public void removeLink(String fileName)
    {
        files.remove(fileName);
    }

    @Override
    public void startLoading(String fileName)
    {
        
    }

    @Override
    public void finishLoading(String fileName)
    {
        try
        {
            if (waiting.size() == 0)
            {
                Log.log("[ResourceManager][finishLoading] Error, waiting list is empty.");
                return;
            }

            // A callback for a different name is ignored and the head stays queued.
            if (waiting.get(0).fileInfo.fileName.equals(fileName) == false)
            {
                Log.log("[ResourceManager][finishLoading] Error, diferrent object.");
                return;
            }

            // fullSize is read before removing the head because getLoadInfo looks only at the
            // head.
            int fullSize = getLoadInfo(fileName).fullSize;
            waiting.remove(0);
            CacheManager.getInstance().updateInformationOfFile(fileName);
            // Recording the size makes isLoaded true for this name from now on, so later requests
            // skip the download.
            FileSavedValidator.getInstance().setFullLoaded(fileName, fullSize);
            tryDownloadNextFile();
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceManager", "finishLoading", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void receiveData(int newDataSize)
    {
    }

    /**
     * Removes the head without checking its name; tryDownloadNextFile also calls this for a
     * canceled download. The partial file stays on disk, so a later request for the same name
     * sends a Range header and resumes from it.
     */
    @Override
    public void errorLoadingResource(String fileName)
    {
        if (waiting.size() == 0)
            return;

        waiting.remove(0);
        CacheManager.getInstance().updateInformationOfFile(fileName);
        files.remove(fileName);
        tryDownloadNextFile();
    }
    
}
