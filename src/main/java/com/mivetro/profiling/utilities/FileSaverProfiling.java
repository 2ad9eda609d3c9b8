/*
 * Keeps pending profiling events as lines in an append-only file in the app's files directory and
 * hands them out oldest first. Consumed lines are never cut out. Instead, removeFirstLine
 * overwrites the line's first character with '-' and writes a header "-!<offset>\n-" at the start
 * of the file that points just past that line. getFirstEvent and removeFirstLine both begin at the
 * offset from findOffset and skip blank lines and lines starting with '-'. When the offset reaches
 * the end of the file, the file is deleted, and the next save recreates it because mode "rw"
 * creates a missing file.
 */
package com.mivetro.profiling.utilities;

import android.content.Context;

import com.mivetro.utilities.analytics.FileSaver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSaverProfiling extends FileSaver {
    private static final String fileName = "events-profiling.dat";
    private static final long CACHE_SIZE = 1L;
    private String filePath;
    private File file;

    public FileSaverProfiling(Context context) {
        // A failed creation is only printed; reads then see no file and return nothing.
        file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        filePath = file.getAbsolutePath();
    }

    public void save(String event) {
        if (event != null) {
            LogProfiling.log("[FileSaverProfiling] save = " + event);
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "rw")) {
                long fileSize = randomAccessFile.length();
                // Events are dropped without error once the file reaches 10 MiB (10,485,760
                // bytes). The check runs before writing, so the last event added can push the file
                // past that size.
                if (fileSize < 1024 * 1024 * 10) {
                    randomAccessFile.seek(fileSize);
                    // Written in the default charset. RandomAccessFile.readLine later turns each
                    // byte into one char, so a line's length equals its byte count, which
                    // setIgnoreLine relies on.
                    randomAccessFile.write(event.getBytes());
                    randomAccessFile.write('\n'); // \n
                }
            } catch (Exception e) {
                LogProfiling.log("[FileSaverProfiling][save] error = " + e.getMessage());
            }
        }
    }

    public String getFirstEvent() {
        String result = null;
        try {
            if (!file.exists()) {
                return null;
            }

            RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r");
            if (randomAccessFile.length() == 0) {
                randomAccessFile.close();
                return null;
            }

            // findOffset closes the file itself before it returns -1.
            long offset = findOffset(randomAccessFile);
            if (offset == -1) {
                return null;
            }

            randomAccessFile.seek(offset);
            while (randomAccessFile.getFilePointer() < randomAccessFile.length()) {
                String line = randomAccessFile.readLine();
                // A line starting with '-' is either consumed or the leftover tail under the
                // header, so it is skipped.
                if (line != null && !line.isEmpty() && line.length() > 0 && line.charAt(0) != '-') {
                    result = line;
                    randomAccessFile.close();
                    break;
                }
            }

            if (result == null) {
                randomAccessFile.close();
            }
        } catch (Exception e) {
            LogProfiling.log("[FileSaverProfiling][getFirstEvent] error = " + e.getMessage());
        }
        return result;
    }

    public boolean hasSavedEvents() {
        boolean result = false;
        try {
            result = file.exists() && getFirstEvent() != null;
        } catch (Exception e) {
            LogProfiling.log("[FileSaverProfiling][hasSavedEvents] error = " + e.getMessage());
        }
        return result;
    }

    // Marks the first unread event as ignored and stores the new read offset at the start of the file.
    public void removeFirstLine() {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "rw")) {
            if (randomAccessFile.length() != 0) {
                long offset = findOffset(randomAccessFile);
                if (offset == -1) {
                    return;
                }

                randomAccessFile.seek(offset);
                while (randomAccessFile.getFilePointer() < randomAccessFile.length()) {
                    String line = randomAccessFile.readLine();
                    // Blank lines are skipped, as getFirstEvent skips them.
                    if (line == null || line.isEmpty()) {
                        continue;
                    }
                    if (line.charAt(0) != '-') {
                        setIgnoreLine(randomAccessFile, line);
                        return;
                    }
                }
                randomAccessFile.close();
            }
        } catch (Exception e) {
            LogProfiling.log("[FileSaverProfiling][hasSavedEvents] error = " + e.getMessage());
        }
    }

    private void setIgnoreLine(RandomAccessFile randomAccessFile, String line) {
        try {
            long lastReadPosition = randomAccessFile.getFilePointer();
            long fileSize = randomAccessFile.length();
            // Steps back over the line and its '\n' to the line's first byte: a 5-character line
            // read up to position 30 starts at 24.
            randomAccessFile.seek(lastReadPosition - line.length() - 1);
            randomAccessFile.write('-');
            randomAccessFile.seek(0);
            // The header overwrites the first bytes of the file. Its trailing '-' marks the
            // leftover bytes after it as consumed.
            String offset = "-!" + lastReadPosition + "\n-";
            randomAccessFile.write(offset.getBytes());
            randomAccessFile.close();

            // Every event has been read, so the file is deleted. A file of one byte or less is
            // kept.
            if (lastReadPosition >= fileSize && fileSize > 1) {
                removeFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The "-!" offset marker is not removed from the file.
    private long findOffset(RandomAccessFile randomAccessFile) throws Exception {
        if (randomAccessFile.getFilePointer() != 0) {
            randomAccessFile.seek(0);
        }

        // Stays 0 when the first line is not a header, so reading starts at the top of the file.
        long result = 0;
        String firstLine = randomAccessFile.readLine();
        if (firstLine == null) {
            randomAccessFile.close();
            result = -1;

        } else if (firstLine.charAt(0) == '-' && firstLine.charAt(1) == '!') { // offset marker: -!{offset}
            try {
                // A malformed number leaves the offset at 0. Reading then restarts from the top
                // and relies on the '-' marks to skip consumed lines.
                result = Long.parseLong(firstLine.substring(2, firstLine.length()));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            // An offset at or past the end means nothing is left, so the file is deleted and -1 is
            // returned.
            if (result >= randomAccessFile.length() && randomAccessFile.length() > 1) {
                randomAccessFile.close();
                removeFile();
                result = -1;
            }
        }
        return result;
    }

    private void removeFile() {
        File file = new File(filePath);
        if (file.exists()) {
            LogProfiling.log("Remove File");
            file.delete();
        }
    }
}
