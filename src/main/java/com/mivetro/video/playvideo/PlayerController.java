/*
 * Coordinates downloading a video through ResourceManager and showing it in a video activity.
 * prepareFromURL either reports the file ready at once or starts a download with this object as
 * listener. Each data chunk and the end of loading recheck readiness, and the first positive check
 * reports playerControllerPrepared. play opens VideoActivity below Jelly Bean and ExoVideoActivity
 * otherwise. Once the activity is created, its events are relayed to the PlayerControllerListener,
 * with error code 0 for loading and 1 for playback.
 */
package com.mivetro.video.playvideo;

import android.app.Activity;
import android.os.Build;

import com.mivetro.MiveTro;
import com.mivetro.constants.Constants;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityFactoryListener;
import com.mivetro.utilities.resources.FileInfoStatus;
import com.mivetro.utilities.resources.IDownloadListener;
import com.mivetro.utilities.resources.ResourceManager;

import java.util.Hashtable;

public class PlayerController implements IDownloadListener, VideoActivityListener, ActivityFactoryListener
{
    private String  videoFileName;
    /**
     * Bytes that must be downloaded before a partial file counts as prepared on newer Android;
     * replaced by a share of the full size once startLoading knows it.
     */
    private int     bufferedSize;
    /**
     * True while a download started by prepareFromURL has not yet been reported as prepared; keeps
     * playerControllerPrepared to one call per preparation.
     */
    private boolean needPrepare;
    /**
     * Lets finishedPlaying reach the listener at most once; prepareFromURL resets it and stop sets
     * it.
     */
    private boolean isFinishedPlaying;

    private PlayerControllerListener    listener;
    private VideoActivity               activity;
    private boolean                     oldAndroidVersion;

    public PlayerController()
    {
        // This one flag picks both the activity class and the readiness rule in isPreparedFile.
        oldAndroidVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        bufferedSize = Constants.DefaultVideoBufferSize;
    }

    public void setListener(PlayerControllerListener listener)
    {
        this.listener = listener;
    }

    public void prepareFromURL(String videoURL, String fileName)
    {
        isFinishedPlaying = false;

        videoFileName = fileName;

        if(ResourceManager.getInstance().isLoaded(videoFileName))
        {
            if(listener != null) listener.playerControllerPrepared();
        }
        else
        {
            needPrepare = true;
            ResourceManager.getInstance().loadUrl(videoURL, videoFileName, this);
        }
    }

    public boolean isPrepared()
    {
        return isPreparedFile();
    }

    public void play()
    {
        createActivity();
    }

    public void stop()
    {
        isFinishedPlaying = true;
        // Set before cancelling so a later end-of-playback event from the activity is not
        // forwarded.
        ResourceManager.getInstance().cancelLoading(videoFileName);
    }

    /**
     * A complete file always counts as prepared. A partial one counts when the loader marks it
     * ready (old Android) or when more than bufferedSize bytes are in, e.g. bufferedSize 200,000
     * needs loadedSize 200,001. A null name or missing load status gives false.
     */
    public boolean isPreparedFile()
    {
        boolean result = false;

        if(videoFileName != null)
        {
            if (ResourceManager.getInstance().isLoaded(videoFileName))
                result = true;
            else
            {
                FileInfoStatus status = ResourceManager.getInstance().getLoadInfo(videoFileName);

                if (status != null)
                {
                    if (isOldVersion())
                        result = status.isReady;
                    else
                    {
                        result = status.loadedSize > bufferedSize;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The file name travels under Constants.FileName, the key the activities read from their
     * intent. Hashtable rejects null values, so prepareFromURL must have set videoFileName first.
     */
    private void createActivity()
    {
        String adsName = "";

        MiveTro.getInvoker().shouldDisplayVideo(adsName);

        Hashtable<String, String> hashtable = new Hashtable<>();
        hashtable.put(Constants.FileName, videoFileName);

        if(isOldVersion())
            ActivityFactory.getInstance().createActivity(VideoActivity.class, hashtable, this);
        else
            ActivityFactory.getInstance().createActivity(ExoVideoActivity.class, hashtable, this);
    }

    //-----------------------------------------------------------------------/
    //---------------- Implementation of IDownloadListener-------------------/
    //-----------------------------------------------------------------------/

    public void errorLoadingResource(String resourceName)
    {
        // Errors after the file is fully on disk are ignored; otherwise any open activity is
        // closed and the client gets code 0.
        if(!ResourceManager.getInstance().isLoaded(videoFileName))
        {
            if(activity != null)
            {
              activity.destroy();
            }

            if(listener != null) listener.errorPlayingVideo(0);
        }
    }

    public void  startLoading(String resourceName)
    {
        FileInfoStatus status = ResourceManager.getInstance().getLoadInfo(resourceName);

        // Example: a full size of 1,000,000 bytes with a VideoBufferPercent of 0.25 gives 250,000,
        // and the int cast drops any fraction. An unknown or zero size keeps the previous value.
        if(status != null && status.fullSize > 0)
            bufferedSize = (int) (status.fullSize * Constants.VideoBufferPercent);
    }

    public void finishLoading(String resourceName)
    {
        // checkLoadFile runs first so the prepared event comes before finishLoadingFile when the
        // last chunk completes preparation.
        checkLoadFile();

        if(listener != null) listener.finishLoadingFile();
    }

    public void receiveData(int count)
    {
        checkLoadFile();
    }

    private void checkLoadFile()
    {
        if(needPrepare)
        {
            if(isPreparedFile())
            {
                needPrepare = false;

                if(listener != null) listener.playerControllerPrepared();
            }
        }
    }

    //-----------------------------------------------------------------------/
    //--- Implementation of ActivityFactoryListener, VideoActivityListener --/
    //-----------------------------------------------------------------------/

    @Override
    public void created(Activity createdActivity)
    {
        // Only video activities are adopted; the reference is kept so closeView and load errors
        // can close it.
        if(createdActivity instanceof VideoActivity)
        {
            activity = (VideoActivity)createdActivity;
            activity.setListener(this);

            if(listener != null) listener.didShowView();
        }
    }

    @Override
    public void tapCloseView()
    {
        if(listener != null) listener.tapCloseView();
    }

    @Override
    public void finishedPlaying()
    {
        if(!isFinishedPlaying)
        {
            if(listener != null)
                listener.finishedPlaying();
        }

        isFinishedPlaying = true;
    }

    @Override
    public void errorPlayVideo()
    {
        if(listener != null) listener.errorPlayingVideo(1);
    }

    public void closeView()
    {
        if(activity != null)
        {
            activity.destroy();
            // Cleared so a later closeView or load error does not destroy the same activity again.
            activity = null;
        }
    }

    private boolean isOldVersion()
    {
        return oldAndroidVersion;
    }
}
