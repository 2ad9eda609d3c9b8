/*
 * Counts, for each cache file name, how many users currently hold that file, so that
 * CacheManager.needSpace skips it while the count is above zero. Each reserve should be matched by
 * one unReserve. unReserveAll drops the count whatever its value.
 */
package com.mivetro.utilities.resources;

import com.mivetro.profiling.Profiling;

import java.util.Hashtable;

public class ReserveManager
{
    private static ReserveManager instance;
    public static ReserveManager getInstance()
    {
        if ( instance == null )
        {
            instance = new ReserveManager();
        }
        return instance;
    }





    /**
     * Maps a name to its reservation count; a name is present only while its count is at least 1.
     */
    private Hashtable<String, Integer> files = new Hashtable<String, Integer>();

    public void reserve(String filename)
    {
        try {
            if (!files.containsKey(filename)) {
                // A null name makes the Hashtable throw, and the error is reported through
                // Profiling.
                files.put(filename, 1);
            } else {
                files.put(filename, files.get(filename) + 1);
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "ReserveManager", "reserve", e.getMessage());
            e.printStackTrace();
        }
    }

    public void unReserve(String filename)
    {
        if ( files.containsKey(filename) ) {
            try {
                int count = files.get(filename) - 1;
                // An unReserve without a matching reserve does nothing, since the name is absent.
                if (count <= 0) {
                    files.remove(filename);
                } else {
                    files.put(filename, count);
                }
            } catch (Exception e) {
                Profiling.sendEvent("Error", "ReserveManager", "unReserve", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void unReserveAll(String filename)
    {
        if ( files.containsKey(filename) ) {
            try {
                files.remove(filename);
            } catch (Exception e) {
                Profiling.sendEvent("Error", "ReserveManager", "unReserve", e.getMessage());
                e.printStackTrace();
            }
        }
    }


    public boolean isReserved(String filename)
    {
        boolean reserved = false;
        if ( files.containsKey(filename) )
        {
            reserved = files.get(filename) > 0;
        }
        return reserved;
    }

}
