/*
 * Full-screen activity that plays a downloaded video file and reports the outcome to a
 * VideoActivityListener; ExoVideoActivity extends it. Android lifecycle calls are routed to
 * overridable create, resume and pause hooks, so a subclass can replace the player while keeping
 * the window setup, close button, back handling and listener. The back key stays ignored until a
 * delayed task, scheduled once the video is prepared, makes the close button visible and sets
 * allowPressBack. The subclass shares that handler and flag.
 */
package com.mivetro.video.playvideo;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.mivetro.R;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.resources.ResourceManager;
import com.mivetro.video.playvideo.view.VideoStatusListener;
import com.mivetro.video.playvideo.view.VideoView;

import java.io.File;

public class VideoActivity extends Activity implements VideoStatusListener, View.OnClickListener
{
    private VideoView                   videoView;
    private String                      fileName;
    /**
     * Main-looper handler that holds at most one pending close-button task; VideoActivity.pause
     * and each prepared or ready event clear it.
     */
    protected Handler                   handler = new Handler(Looper.getMainLooper());
    /**
     * False until the close-button task runs; until then onBackPressed does nothing.
     */
    protected boolean                   allowPressBack;
    private VideoActivityListener       listener;

    public VideoActivityListener getListener() {
        return listener;
    }

    public void setListener(VideoActivityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Android requires super.onCreate before the activity does its own setup.
        super.onCreate(savedInstanceState);

        create();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        pause();
    }

    protected void create()
    {
        try {

            fileName = getIntent().getStringExtra(Constants.FileName);

            // requestWindowFeature inside fullScreen only works before content is added, so this
            // call precedes setContentView.
            fullScreen();
            setContentView(R.layout.activity_video);
            setCloseButton();

            videoView = findViewById(R.id.videoView);
            // Registers for prepared, complete and error events from the view.
            videoView.setListener(this);

            videoView.setVideoPath(ResourceManager.getInstance().pathToFile(fileName));
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "VideoActivity", "create", ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void resume()
    {
        try
        {
            if(videoView != null)
                videoView.resume();
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "VideoActivity", "resume", ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void pause()
    {
        try
        {
            // Drops the scheduled close-button task so it cannot fire while the activity is
            // paused.
            if(handler != null)
                handler.removeCallbacksAndMessages(null);

            if(videoView != null)
                videoView.pause();
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "VideoActivity", "pause", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void destroy()
    {
        try
        {
            // releaseData is a hook for subclasses; the base and ExoVideoActivity versions are
            // empty.
            releaseData();
            finish();
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "VideoActivity", "destroy", ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void releaseData()
    {

    }

    protected void setCloseButton()
    {
        try {

            ImageButton closeButton = findViewById(R.id.closeButton);
            closeButton.setOnClickListener(this);

            // The icon comes from a locally stored copy of the configured URL; any failure leaves
            // the layout's own image and is only logged.
            String closeURL = Configuration.getInstance().getCloseButtonURL();
            closeButton.setImageURI(Uri.fromFile(new File(ResourceManager.getInstance().pathToFileFromURL(closeURL))));
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "VideoActivity", "setCloseButton", e.getMessage());
            Log.log("[VideoActivity] Error set image for Close Button");
        }
    }

    protected void fullScreen()
    {
        try
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Immersive sticky mode hides the status and navigation bars and lets them
                // reappear only briefly on a swipe.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        catch (Exception e)
        {
            Profiling.sendEvent("Error", "VideoActivity", "fullScreen", e.getMessage());
            Log.log("[VideoActivity][fullScreen] Error make activity full screen.");
        }
    }

    @Override
    public void onBackPressed()
    {
        if(allowPressBack)
        {
            if(listener != null)
                listener.tapCloseView();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // The bars can return while focus is away, so the same flags are applied again whenever
        // focus comes back.
        if(hasFocus) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
            catch (Exception ex)
            {
                Profiling.sendEvent("Error", "VideoActivity", "onWindowFocusChanged", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void prepared()
    {
        try {

            handler.removeCallbacksAndMessages(null);

            Runnable runnableShowClose = new Runnable() {
                @Override
                public void run() {
                    try {

                        allowPressBack = true;

                        ImageButton closeButton = findViewById(R.id.closeButton);
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e) {
                        Profiling.sendEvent("Error", "VideoActivity", "prepared|runnableShowClose", e.getMessage());
                        Log.log("[VideoActivity][runnableShowClose] Error show close button");
                    }
                }
            };

            // The delay is 5,000 ms plus videoView.getLeftTime(); e.g. a value of 20,000 gives
            // 25,000 ms.
            handler.postDelayed(runnableShowClose, 5000L + videoView.getLeftTime());
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "VideoActivity", "prepared", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void complete()
    {
        if(listener != null)
            listener.finishedPlaying();
    }

    @Override
    public void error()
    {
        if(listener != null)
            listener.errorPlayVideo();
    }

    /**
     * Registered only on the close button in setCloseButton, so any click here is a close tap.
     */
    @Override
    public void onClick(View v)
    {
        if(listener != null)
            listener.tapCloseView();
    }
}
