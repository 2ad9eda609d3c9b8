/*
 * Tracks the size and modification time of each file in the cache directory, and frees space by
 * removing the oldest files that are not reserved. The table is filled from disk when the
 * singleton is built and is updated through updateInformationOfFile. needSpace sums the tracked
 * sizes to decide how much must go, and asks ResourceManager to remove each chosen file.
 */
package com.mivetro.utilities.resources;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class CacheManager
{
    private static CacheManager instance;
    public static CacheManager getInstance()
    {
        if ( instance == null )
        {
            instance = new CacheManager();
        }
        return instance;
    }





    /**
     * Keyed by file name within the cache directory; each entry holds the file's size in bytes and
     * its modification time.
     */
    private Hashtable<String, CacheFile> files = new Hashtable<String, CacheFile>();

    public CacheManager()
    {
        // Runs while the singleton is first built, so ResourceManager.getInstance must already
        // work at that point.
        initialize();
    }



    public void needSpace(int bytesLeft) // Delete something
    {
        try {
            // For example, 90 bytes used, 20 needed and a limit of 100 gives 10 bytes to delete.
            long deleteCount = usedSpace() + bytesLeft - Constants.MaxCacheSize; // Need delete bytes
            if (deleteCount > 0) {
                ReserveManager reserveManager = ReserveManager.getInstance();
                ArrayList<CacheFile> filesCopy = new ArrayList<>(files.values());
                Collections.sort(filesCopy, new Comparator<CacheFile>() {
                    @Override
                    public int compare(CacheFile o1, CacheFile o2) {
                        // Sorts newest first, so the loop below, walking from the end, removes the
                        // oldest files first. With 10 bytes to delete and unreserved oldest files
                        // of 4 and 8 bytes, both go and the count reaches -2.
                        return o1.timeCreated == o2.timeCreated ? 0 : o1.timeCreated > o2.timeCreated ? -1 : 1;
                    }
                });
                for (int i = filesCopy.size() - 1; i >= 0; i--) {
                    CacheFile cacheFile = filesCopy.get(i);
                    // If every file is reserved, nothing is removed and the cache can stay over
                    // the limit.
                    if (!reserveManager.isReserved(cacheFile.fileName)) // Cant be removed while used
                    {
                        deleteCount -= cacheFile.size;
                        ResourceManager.getInstance().removeFile(cacheFile.fileName);
                        if (deleteCount <= 0) break;
                    }
                }
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "CacheManager", "needSpace", e.getMessage());
            e.printStackTrace();
        }
    }

    public void removeFile(String filename) // Remove from buffer
    {
        // Only drops the table entry; no file on disk is touched.
        files.remove(filename);
    }

    public void updateInformationOfFile(String filename) // Refresh size and time of the file
    {
        if ( filename != null ) {
            try {
                String pathToFile = ResourceManager.getInstance().pathToFile(filename);
                File file = new File(pathToFile);
                // A file missing on disk loses its entry, so usedSpace stops counting it.
                if ( !file.exists() )
                {
                    files.remove(filename);
                }
                else
                {
                    long timeMod = file.lastModified();
                    long size = file.length();

                    CacheFile cacheFile = files.get(filename);
                    if ( cacheFile == null )
                    {
                        cacheFile = new CacheFile();
                        files.put(filename, cacheFile);
                    }
                    // Sizes are stored as int and summed as int in usedSpace.
                    cacheFile.size = (int) size;
                    cacheFile.fileName = filename;
                    cacheFile.timeCreated = timeMod;
                }
            } catch (Exception e) {
                Profiling.sendEvent("Error", "CacheManager", "updateInformationOfFile", e.getMessage());
                e.printStackTrace();
            }
        }
    }




    private void initialize()
    {
        try {
            String path = ResourceManager.getInstance().pathToCacheDirectory();
            File dir = new File(path);
            File[] allFiles = dir.listFiles();
            for (File file : allFiles) {
                // Names starting with a dot and subdirectories are not tracked.
                if (file.getName().indexOf('.') == 0) continue;
                if (file.isDirectory()) continue;
                updateInformationOfFile(file.getName());
            }
        } catch ( Exception e ) {
            Profiling.sendEvent("Error", "CacheManager", "initialize", e.getMessage());
            Log.log("[CacheManager][initialize] Error get files from disk");
        }
    }

    private int usedSpace()
    {
        int used = 0;
        for ( CacheFile cacheFile : files.values() )
        {
            used += cacheFile.size;
        }
        return used;
    }
}
