/*
 * Keeps events as UTF-8 lines in an append-only file under the app's files directory, and marks
 * sent lines instead of removing them. A line starting with '-' is skipped. The first line may be
 * a header "-!N", where N is the byte position at which reading resumes. save appends,
 * getFirstEvent returns the first unmarked line after that position, and removeFirstLine marks
 * that same line and rewrites the header. Once the marked line is the last in the file, the file
 * is deleted, and a later save recreates it because "rw" mode creates a missing file.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSaver
{
    private static final String fileName = "mivetro-events.dat";
    private static final int MAX_EVENT_FILE_SIZE = 1;
    /**
     * 10 MiB (10485760 bytes); save stops appending once the file has reached this size.
     */
    private static final long CACHE_SIZE = 1024 * 1024 * 10;
    private String filePath;
    private File file;

    public FileSaver(Context context)
    {
        file = new File(context.getFilesDir(), fileName);
        if ( !file.exists() ) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        filePath = file.getAbsolutePath();
    }



    /**
     * For a subclass that keeps its events in a file of its own.
     */
    protected FileSaver()
    {
    }

    public void save(String event)
    {
        if ( event != null )
        {
            Log.log("[FileSaver] save = " + event );
            try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw"))
            {
                long fileLength = raf.length();
                // Checked before writing, so the file can end up one event longer than the cap.
                // Events arriving after that are dropped.
                if ( fileLength < CACHE_SIZE ) {
                    raf.seek(fileLength);
                    raf.write(event.getBytes("UTF-8"));
                    raf.write('\n');
                }
            }
            catch ( Exception e )
            {
                Log.log("[FileSaver][save] error = " + e.getMessage());
            }
        }
    }



    /**
     * First json event
     * @return first line not marked as sent, or null
     */
    public String getFirstEvent()
    {
        try
        {
            if (!file.exists()) return null;
            RandomAccessFile raf = new RandomAccessFile(filePath, "r");
            long fileLength = raf.length();

            if ( fileLength == 0 )
            {
                raf.close();
                return null;
            }

            long offset = findOffset(raf);
            // findOffset has already closed the file on this path.
            if ( offset == -1 ) return null;
            raf.seek(offset);

            while ( true )
            {
                if ( raf.getFilePointer() >= raf.length() ) {
                    raf.close();
                    return null;
                }
                String line = raf.readLine();
                // Blank lines are skipped, here and in removeFirstLine.
                if ( line == null || line.isEmpty() ) continue;
                if ( line.length() > 0 && line.charAt(0) != '-' )
                {
                    raf.close();
                    // readLine gives one char per byte; the line was saved as UTF-8.
                    return new String(line.getBytes("ISO-8859-1"), "UTF-8");
                }
            }
        } catch ( Exception e )
        {
            Log.log("[FileSaver][getFirstEvent] error = " + e.getMessage());
        }
        return null;
    }




    public boolean hasSavedEvents()
    {
        try
        {
            // Scans the file from its resume position on every call, so each trySendEvent check
            // costs a read.
            if ( file.exists() && getFirstEvent() != null ) {
                return true;
            }
        }
        catch ( Exception e )
        {
            Log.log("[FileSaver][hasSavedEvents] error = " + e.getMessage());
        }
        return false;
    }






    public void removeFirstLine()
    {
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            long fileLength = raf.length();

            if ( fileLength == 0 ) return;

            long offset = findOffset(raf);
            if ( offset == -1 ) return;
            raf.seek(offset);
            String line;
            while (true) {
                if (raf.getFilePointer() >= raf.length()) {
                    raf.close();
                    return;
                }
                line = raf.readLine();
                if (line == null || line.isEmpty()) continue;
                // Same scan as getFirstEvent, so the line marked here is the one getFirstEvent
                // last returned.
                if (line.length() > 0 && line.charAt(0) != '-') break;
            }
            // The file pointer now sits just past the chosen line's newline, which setIgnoreLine
            // relies on.
            setIgnoreLine(raf, line);

        } catch ( Exception e )
        {
            Log.log("[FileSaver][hasSavedEvents] error = " + e.getMessage());
        }
    }



    // Marks the just read line as sent and stores the read position in the "-!" header line
    private void setIgnoreLine(RandomAccessFile raf, String line)
    {
        try {
            long fileLength = raf.length();
            long lastReadPosition = raf.getFilePointer();
            // readLine returns one char per byte and drops the '\n', so this seeks to the line's
            // start. A line "abc" read from position 10 leaves the pointer at 14, and 14 - 3 - 1 =
            // 10.
            raf.seek(lastReadPosition - line.length() - 1);
            raf.write('-');
            raf.seek(0);
            // For that example the header is "-!14\n-". The trailing '-' lands on the first byte
            // after the header's newline, so whatever remains there is skipped as a marked line.
            String ignoreLine = "-!" + lastReadPosition + "\n" + "-";
            raf.write(ignoreLine.getBytes());
            raf.close();
            // The line just marked was the last one, so no unsent events remain and the file is
            // deleted.
            if ( lastReadPosition >= fileLength ) {
                if ( fileLength > 1 ) {
                    removeFile();
                }
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }




    // Returns the offset stored in the "-!" header line, 0 without header, -1 when nothing is left to read
    private long findOffset(RandomAccessFile raf) throws Exception
    {
        // The header, when present, is always the file's first line.
        if ( raf.getFilePointer() != 0 ) raf.seek(0);
        String line = raf.readLine();
        if (line == null) {
            raf.close();
            return -1;
        }
        long offset = 0;
        if (line.charAt(0) == '-' && line.charAt(1) == '!') {
            try {
                // A header that does not parse leaves the offset at 0, so reading restarts from
                // the top and skips only marked lines.
                offset = Long.parseLong(line.substring(2, line.length()));
            } catch ( Exception e )
            {
                e.printStackTrace();
            }
            // A resume position at or past the end means every line was sent, so the file is
            // deleted and -1 tells the caller to stop.
            if ( offset >= raf.length() )
            {
                if ( raf.length() > 1 ) {
                    raf.close();
                    removeFile();
                    return -1;
                }
            }
        }
        return offset;
    }


    private void removeFile()
    {
        File file = new File(this.filePath);
        if ( file.exists() ) {
            Log.log("Remove File");
            file.delete();
        }
    }

}
