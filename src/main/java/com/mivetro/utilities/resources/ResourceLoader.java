/*
 * Downloads one file at a time from an HTTP(S) URL into the cache directory, picking up from the
 * bytes already on disk when the server honors a Range request. load runs the whole exchange on
 * the calling thread: request, status check, chunked read and write, then one completion report
 * through didComplete. The fields connection, currentEntity, busy and canceled carry the state
 * between these steps. A 206 extends the existing file and a 200 replaces it. A resume that cannot
 * be trusted deletes the file and sends a plain request. Completion notifies the loader-wide
 * listener first, then the entity's listener and asset delegate.
 */
package com.mivetro.utilities.resources;

import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.net.TLSSocketFactory;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ResourceLoader 
{
    /**
     * Set by createRequest and set back to null by closeConnection, which both cancel and
     * didComplete call.
     */
    private HttpURLConnection connection = null;
    private FileStatusEntity currentEntity;
    /**
     * True from load until didComplete or cancel clears it; load ignores any call made while it is
     * set.
     */
    private boolean busy;
    /**
     * When set, didComplete returns before closing or notifying, so a canceled download ends with
     * no callback at all.
     */
    private boolean canceled;
    /**
     * Told of each finish or error before the entity's own listener; ResourceManager registers
     * itself here.
     */
    private IDownloadListener listener;
    
    public void setListener(IDownloadListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * If the loader is busy, this returns without any callback, so the caller must see for itself
     * that its entity is still pending. Otherwise the whole download, including its callbacks,
     * runs before this method returns.
     */
    public void load(FileStatusEntity entity)
    {
        if (busy)
        {
            Log.log("[ResourceLoader][load] Already download, ignore file: " + entity.fileInfo.fileName);
            return;
        }
        
        busy = true;
        // Cleared here so that a cancel of an earlier download cannot silence this one.
        canceled = false;
        currentEntity = entity;        
        
        resumeNewRequest();
    }
    
    public void cancel()
    {
        // Clearing busy lets the next load through at once; the completion that follows the
        // disconnect skips every callback because canceled is set.
        busy = false;
        canceled = true;
        closeConnection();
    }
    
    public boolean isBusy()
    {
        return busy;
    }
    
    private void resumeNewRequest()
    {
        createRequest(true);
    }
    
    /**
     * Deleting the partial file means createRequest sends no Range header, so the server should
     * answer 200 and the file is rebuilt from byte zero. Used after a 206 that fails validation
     * and after a 416.
     */
    private void createNewRequest()
    {
        try
        {
            File file = new File(currentEntity.fileInfo.fileFullPath);
            if (file.exists())
                file.delete();

            createRequest(false);
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "createNewRequest", e.getMessage());
            Log.log("[ResourceLoader][createNewRequest] Error create request.");
            didComplete(true);
        }
    }

    private void createRequest(boolean allowResume)
    {        
        try
        {    
            // The cache folder must exist before parseResponse creates the file inside it.
            checkExistCacheDirectory();  

            // Older Android versions need a custom socket factory for TLS
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            
            URL obj = new URL(currentEntity.fileInfo.url);
            connection = (HttpURLConnection) obj.openConnection();
            if (allowResume)
            {                
                File file = new File(currentEntity.fileInfo.fileFullPath);
                if (file.exists())
                {
                    long fileLength = file.length();
                    
                    // With 1000 bytes on disk the header is "bytes=1000-", asking for byte 1000 to
                    // the end. An empty file sends no header, so the server sends the whole file.
                    int length = (int)fileLength;
                    if (length > 0)
                    {
                        String requestRange = "bytes=" + length + "-";
                        connection.setRequestProperty("Range", requestRange);
                    }
                }
            }
            
            // getResponseCode inside parseResponse is what actually sends the request.
            parseResponse();
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "createRequest", e.getMessage());
            Log.log("[ResourceLoader][createRequest] Error create request.");
            didComplete(true);
        }
    }
    
    /**
     * File.mkdir creates only the last path element, so this relies on the parent folder that
     * ResourceManager.initialize chose already existing.
     */
    private void checkExistCacheDirectory()
    {
        
        try
        {
            File cache = new File(ResourceManager.getInstance().pathToCacheDirectory());
            if (!cache.exists())
                cache.mkdir();
            
        } catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "checkExistCacheDirectory", ex.getMessage());
            ex.printStackTrace();
            
            didComplete(true);
        }
    }    
    
    private void closeConnection()
    {
        try
        {
            if (connection != null)
            {
                connection.disconnect();
                // Nulling the field makes a second call, from cancel and then didComplete, do
                // nothing.
                connection = null;
            }
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "closeConnection", e.getMessage());
            Log.log("[ResourceLoader][closeConnection] Error disconnect.");
        }
    }

    /**
     * Called only after createRequest has opened connection; it blocks until the status line
     * arrives and then either starts the body read or restarts or fails the download.
     */
    private void parseResponse()
    {
        try
        {
            if (connection == null)
            {
                Log.log("[ResourceLoader][parseResponse] Warning! Connection equals null.");
                didComplete(true);
                return;
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_PARTIAL)
            {
                String contentRange = connection.getHeaderField("Content-Range");
                String contentLength = connection.getHeaderField("Content-Length");
                boolean isResume = validateRange(contentRange, contentLength);

                if (isResume)
                {
                    // leftDownload is asked for only after validateRange has set loadedSize and
                    // fullSize for this resume.
                    CacheManager.getInstance().needSpace(currentEntity.fileInfo.leftDownload());
                    startDownload();
                }
                else
                {
                    Log.log("[ResourceManager][parseResponse] Warning! Can't resume download");

                    closeConnection();
                    // Restarting deletes the partial file and sends a request without a Range
                    // header.
                    createNewRequest();
                }
            }
            else if (responseCode == HttpURLConnection.HTTP_OK)
            {
                String contentLength = connection.getHeaderField("Content-Length");
                // A 200 means the whole body follows, either because no Range was sent or because
                // the server ignored it, so the offset restarts at 0. Integer.parseInt throws on a
                // missing Content-Length, which the catch reports as an error.
                currentEntity.fileInfo.loadedSize = 0;
                currentEntity.fileInfo.fullSize = Integer.parseInt(contentLength);
                
                File file = new File(currentEntity.fileInfo.fileFullPath);
                if (file.exists())
                {
                    // The stale copy and its CacheManager and FileSavedValidator records are
                    // dropped so that the old size is not counted alongside the new one.
                    file.delete();
                    CacheManager.getInstance().removeFile(currentEntity.fileInfo.fileName);
                    FileSavedValidator.getInstance().remove(currentEntity.fileInfo.fileName);
                }
                
                // An empty file is created so that the first receiveData write lands at offset 0.
                file.createNewFile();                
                CacheManager.getInstance().needSpace(currentEntity.fileInfo.fullSize);
                
                if (currentEntity.listener != null)
                    currentEntity.listener.startLoading(currentEntity.fileInfo.fileName);
                
                if (currentEntity.assetLoaderDelegate != null)
                    currentEntity.assetLoaderDelegate.startLoading(currentEntity.fileInfo.fileName);
                
                startDownload();
            }
            else if (responseCode == 416)
            {                
                // Requested range not satisfiable: restart from scratch
                closeConnection();
                createNewRequest();
            }
            else
            {
                // Any other status, such as 404 or 500, ends the download as an error and leaves
                // the file on disk untouched.
                didComplete(true);
            }
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "parseResponse", e.getMessage());
            Log.log("[ResourceLoader][parseResponse] Error parse response.");
            didComplete(true);
        }
    }

    /**
     * After a request for "bytes=400-" with 400 bytes on disk, a server may answer Content-Range
     * "bytes 400-999/1000" with Content-Length 600. Then range is 400, loadedSize becomes 400 and
     * fullSize becomes 600 + 400 = 1000. It fails when the header is missing or unreadable, when
     * the file is gone, or when the offset lies beyond the bytes on disk, because that gap could
     * never be filled. A smaller offset is accepted, and later writes overwrite the file from that
     * point.
     */
    private boolean validateRange(String contentRange, String contentLength)
    {
        boolean isValid = false;
        try
        {
            if (contentRange == null)
            {
                Log.log("[ResourceLoader][validateRange] Warning! Hasn't needed headers!");
                return false;
            }
            
            int range = parseRange(contentRange);
            if (range == -1)
            {
                Log.log("[ResourceLoader][validateRange] Warning! Hasn't parse header Content-Range!");
                return false;
            }
            
            File file = new File(currentEntity.fileInfo.fileFullPath);
            if (!file.exists())
            {
                Log.log("[ResourceLoader][validateRange] File didn't find.");
                return false;
            }

            if (range > file.length())
            {
                Log.log("[ResourceLoader][validateRange] Received offset bigger then file size.");
                return false;
            }

            currentEntity.fileInfo.loadedSize = range;
            
            if (contentLength != null && contentLength.length() > 0)
                currentEntity.fileInfo.fullSize = Integer.parseInt(contentLength) + range;
            else 
                currentEntity.fileInfo.fullSize = parseRangeForSize(contentRange);
            
            if (currentEntity.fileInfo.fullSize > 0)
                isValid = true;
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "validateRange", e.getMessage());
            Log.log("[ResourceLoader][validateRange] Error validate response.");
        }
        
        return isValid;
    }
    
    private int parseRangeForSize(String value)
    {
        int result = -1;
        
        if (value == null)
            return result;
        
        try
        {
            int slashIndex = value.lastIndexOf('/');
            if (slashIndex == -1)
                return result;
            
            String text = value.substring(slashIndex + 1);
            result = Integer.parseInt(text);
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "parseRangeForSize", e.getMessage());
            Log.log("[ResourceLoader][parseRangeForSize] Warning! validate response.");
        }
        
        return result;
    }
    
    // Returns the first number found in the header value, or -1
    private int parseRange(String value)
    {
        int result = -1;
        
        if (value == null)
            return result;
        
        int i = 0;
        int begin = -1;
        char digit;
        
        try
        {
            // A digit run counts only once a non-digit follows it: "bytes 400-999/1000" gives 400.
            // A value that ends inside its first digits, such as "400", leaves result at -1.
            for ( ;i < value.length(); ++i)
            {
                digit = value.charAt(i);
                boolean digital = Character.isDigit(digit);

                if (digital)
                {
                    if (begin == -1)
                        begin = i;
                }

                if (!digital && begin != -1)
                {
                    String text = value.substring(begin, i);
                    result = Integer.parseInt(text);
                    break;
                }
            }
        } 
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "parseRange", e.getMessage());
            Log.log("[ResourceLoader][parseRange] Warning! Can't parse range.");
        }
        
        return result;
    }
    
    /**
     * Reads the body in 8192-byte chunks until the stream reports its end, writing each one
     * through receiveData. Any read or stream failure goes to the catch and is reported as an
     * error, which is silent if canceled is set.
     */
    private void startDownload()
    {
        try
        {
            InputStream input = connection.getInputStream();
            byte[] data = new byte[8192];
            int numbBytes;

            while (true)
            {
                numbBytes = input.read(data);
                if (numbBytes == -1)
                {
                    break;
                }
                
                // A failed write has already ended the download with an error.
                if (numbBytes > 0 && !receiveData(data, numbBytes))
                    return;
            }

            input.close();
            
            // Success is reported as soon as the stream ends.
            didComplete(false);
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "startDownload", e.getMessage());
            Log.log("[ResourceLoader][startDownload] Warning! Can't load data.");
            didComplete(true);
        }
    }
    
    /**
     * The file is reopened for each chunk and written at loadedSize, the offset the server resumed
     * from plus what has arrived since. False when the chunk could not be saved.
     */
    private boolean receiveData(byte[] data, int size)
    {        
        try
        {
            RandomAccessFile file = new RandomAccessFile(currentEntity.fileInfo.fileFullPath, "rw");
            try
            {
                file.seek(currentEntity.fileInfo.loadedSize);
                file.write(data, 0, size);
            }
            finally
            {
                file.close();
            }
                        
            // loadedSize advances only after the write has succeeded, so the next chunk's seek
            // continues exactly where this one stopped. Listeners receive the chunk size, not the
            // running total.
            currentEntity.fileInfo.loadedSize += size;
            if (currentEntity.listener != null)
                currentEntity.listener.receiveData(size);
            
            if (currentEntity.assetLoaderDelegate != null)
                currentEntity.assetLoaderDelegate.receiveData(size);
            return true;
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "receiveData", e.getMessage());
            e.printStackTrace();
            Log.log("[ResourceLoader][receiveData] Warning! Can't save data.");
            didComplete(true);
            return false;
        }
    }
    
    /**
     * Reached once per download along every path except a canceled one, and when canceled it
     * returns before any callback.
     */
    private void didComplete(boolean error)
    {        
        try
        {
            if (canceled)
                return;

            closeConnection();

            if (error == true)
            {
                // busy is cleared before the callbacks, so a listener can call load for the next
                // file from inside the callback, as ResourceManager does.
                busy = false;
                // Held in a local because a listener may start the next download, and that
                // replaces currentEntity.
                final FileStatusEntity entity = currentEntity;

                Log.log("[ResourceLoader][complete] Error download file: " + entity.fileInfo.fileName);

                if (listener != null)
                    listener.errorLoadingResource(entity.fileInfo.fileName);

                if (entity.listener != null)
                    entity.listener.errorLoadingResource(entity.fileInfo.fileName);

                if (entity.assetLoaderDelegate != null)
                    entity.assetLoaderDelegate.errorLoadingResource(entity.fileInfo.fileName);
            }
            else
            {
                busy = false;
                // isReady is set before any listener runs, so each listener already sees the file
                // as ready.
                currentEntity.fileInfo.isReady = true;
                final FileStatusEntity entity = currentEntity;

                Log.log("[ResourceLoader][finish] name: " + currentEntity.fileInfo.fileName);

                // ResourceManager's finishLoading runs the rest of its queue before returning, so
                // the entity's own listener below hears of this finish only after those later
                // downloads are done.
                if (listener != null)
                    listener.finishLoading(currentEntity.fileInfo.fileName);

                if (entity.listener != null)
                    entity.listener.finishLoading(entity.fileInfo.fileName);

                if (entity.assetLoaderDelegate != null)
                    entity.assetLoaderDelegate.finishLoading(entity.fileInfo.fileName);
            }
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "ResourceLoader", "didComplete", e.getMessage());
            Log.log("[ResourceLoader][didComplete] Error! Can't complete download.");
            e.printStackTrace();
        }
    }
    
}
