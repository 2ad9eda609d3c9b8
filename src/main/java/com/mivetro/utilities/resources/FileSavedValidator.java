package com.mivetro.utilities.resources;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivetro.profiling.Profiling;

import java.io.File;

/**
 * Stores the full size of each download in SharedPreferences. A file counts as loaded only while
 * its size on disk still matches.
 */
public class FileSavedValidator
{
    private static FileSavedValidator instance;
    public static FileSavedValidator getInstance()
    {
        if ( instance == null )
        {
            instance = new FileSavedValidator();
        }
        return instance;
    }


    private SharedPreferences sharedPref;
    private Context context;


    /**
     *
     * @param context - used to open the shared preferences
     */
    public void initialize(Context context)
    {
        try {
            sharedPref = context.getSharedPreferences("startTimes", Context.MODE_PRIVATE);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "FileSavedValidator", "initialize", e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Call only after the download completes. A recorded size of 0 or less never counts as loaded.
     */
    public void setFullLoaded(String fileName, int fileSize)
    {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Keyed by the exact file name, so isLoaded must be given the same string.
            editor.putInt(fileName, fileSize);
            editor.apply();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "FileSavedValidator", "setFullLoaded", e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Check is file fully saved on source
     * @param fileName - name of the file in the cache folder
     * @return - true if file fully saved
     */
    public boolean isLoaded(String fileName)
    {
        // Before initialize, sharedPref is null. The exception is caught and false is returned.
        try {
            if ( fileName != null && !fileName.isEmpty() ) {
                boolean hasSavedSize = sharedPref.contains(fileName);
                if (hasSavedSize) {
                    int savedFileSize = sharedPref.getInt(fileName, 0);
                    if ( savedFileSize > 0 ) {
                        String pathToFile = ResourceManager.getInstance().pathToFile(fileName);
                        int realSize = 0;
                        File file = new File(pathToFile);
                        if ( file.exists() ) realSize = (int) file.length();
                        // A partial, truncated or missing file drops the record. Example: recorded
                        // 5000, on disk 3000 gives false, and setFullLoaded is needed again.
                        if ( realSize != savedFileSize )
                        {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.remove(fileName);
                            editor.apply();
                        }
                        if (realSize == savedFileSize) return true;
                    }
                }
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "FileSavedValidator", "isLoaded", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Remove all data about file
     * @param fileName - name of the file in the cache folder
     */
    public void remove(String fileName)
    {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(fileName);
            editor.apply();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "FileSavedValidator", "remove", e.getMessage());
            e.printStackTrace();
        }
    }

}
