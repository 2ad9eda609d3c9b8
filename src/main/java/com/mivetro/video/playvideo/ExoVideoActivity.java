/*
 * Plays a downloaded local video file with ExoPlayer in a full-screen activity, the variant
 * PlayerController opens on Jelly Bean and later. create reads the file name from the intent and
 * builds a player through playFile. pause saves the window and position and releases the player,
 * and the next resume builds a fresh one that seeks back there. Player events drive the rest: the
 * ready state starts playback and schedules the close button, while the ended state and errors go
 * to the VideoActivityListener inherited from VideoActivity.
 */
package com.mivetro.video.playvideo;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.exoplayer2.internal.ExoPlaybackException;
import com.google.android.exoplayer2.internal.ExoPlayerFactory;
import com.google.android.exoplayer2.internal.PlaybackParameters;
import com.google.android.exoplayer2.internal.Player;
import com.google.android.exoplayer2.internal.SimpleExoPlayer;
import com.google.android.exoplayer2.internal.Timeline;
import com.google.android.exoplayer2.internal.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.internal.source.ExtractorMediaSource;
import com.google.android.exoplayer2.internal.source.MediaSource;
import com.google.android.exoplayer2.internal.source.TrackGroupArray;
import com.google.android.exoplayer2.internal.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.internal.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.internal.trackselection.TrackSelection;
import com.google.android.exoplayer2.internal.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.internal.ui.PlayerView;
import com.google.android.exoplayer2.internal.upstream.BandwidthMeter;
import com.google.android.exoplayer2.internal.upstream.DataSource;
import com.google.android.exoplayer2.internal.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.internal.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.internal.upstream.TransferListener;
import com.google.android.exoplayer2.internal.util.Util;
import com.mivetro.R;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.resources.ResourceManager;

import java.io.File;

public class ExoVideoActivity extends VideoActivity implements Player.EventListener, View.OnClickListener
{
    private DefaultTrackSelector trackSelector;
    /**
     * Set by pause and cleared by resume, so resume rebuilds the player only after a real pause,
     * and not on the first resume after create, which has already started one.
     */
    private boolean isPause;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private DataSource.Factory mediaDataSourceFactory;
    private String fileName;
    private BandwidthMeter bandwidthMeter;
    /**
     * Window index and content position captured in pause and used by playFile to seek the rebuilt
     * player; both stay 0 until the first pause.
     */
    private int resumeWindow;
    private long resumePosition;

    protected void create()
    {
        try {

            fileName = getIntent().getStringExtra(Constants.FileName);

            // Same order as VideoActivity.create: window features first, then the layout, then the
            // close button that the layout holds.
            fullScreen();

            setContentView(R.layout.exo_play_video_layout);

            setCloseButton();

            // Without a file name no player is built, so the screen stays empty and no listener
            // events fire.
            if(fileName != null)
                playFile();
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ExoVideoActivity", "create", ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void resume()
    {
        if(isPause)
        {
            playFile();
        }

        isPause = false;
    }

    protected void pause()
    {
        isPause = true;

        try
        {
            if(player != null)
            {
                resumeWindow = player.getCurrentWindowIndex();
                // Clamped at 0 so a negative position never reaches seekTo on the rebuilt player.
                resumePosition = Math.max(0, player.getContentPosition());

                // The released player is not reused; resume replaces it through playFile.
                player.release();
            }
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ExoVideoActivity", "pause", ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void releaseData()
    {

    }

    /**
     * Builds the whole playback chain on each call. One bandwidth meter feeds both the data source
     * factory and the adaptive track selector. The player is bound to the view with controls
     * hidden, and a media source wraps the local file. Playback is held back until
     * onPlayerStateChanged sees the ready state.
     */
    private void playFile()
    {
        try
        {
            bandwidthMeter = new DefaultBandwidthMeter();
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener)bandwidthMeter);

            playerView = findViewById(R.id.player_view);
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

            playerView.setUseController(false);
            playerView.setPlayer(player);
            player.setPlayWhenReady(false);
            // Registers this activity so the state and error callbacks below receive this player's
            // events.
            player.addListener(this);

            DefaultExtractorsFactory  extractorsFactory = new DefaultExtractorsFactory();
            File file = new File(ResourceManager.getInstance().pathToFile(fileName));
            MediaSource videoSource = new ExtractorMediaSource(Uri.fromFile(file), mediaDataSourceFactory, extractorsFactory, null, null);

            // When resumeWindow is not -1 the player seeks first, and prepare is told not to reset
            // the position, so playback continues where pause left it; e.g. a pause at window 0,
            // 12,000 ms resumes at 12,000 ms.
            boolean haveResumePosition = resumeWindow != -1;
            if (haveResumePosition)
                player.seekTo(resumeWindow, resumePosition);

            player.prepare(videoSource, !haveResumePosition, false);
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ExoVideoActivity", "playFile", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The empty callbacks are required by Player.EventListener; these events have no effect here.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
    {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {

    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        try
        {
            // Ready can be reached more than once, after preparing and again after buffering, so
            // pending callbacks are cleared first to keep a single scheduled reveal.
            if(playbackState == Player.STATE_READY) {

                handler.removeCallbacksAndMessages(null);

                Runnable runnableShowClose = new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Back presses stay ignored until this runs; see
                            // VideoActivity.onBackPressed.
                            allowPressBack = true;

                            ImageButton closeButton = findViewById(R.id.closeButton);
                            closeButton.setVisibility(View.VISIBLE);
                        }
                        catch (Exception e) {
                            Log.log("[runnableShowClose] Error show close button");
                        }
                    }
                };

                // The close button appears 5 seconds after the full duration: a 30,000 ms video
                // gives a 35,000 ms delay, counted from the moment the ready state is reported.
                handler.postDelayed(runnableShowClose, 5000 + player.getDuration());

                // Starts playback, which playFile held back with setPlayWhenReady(false).
                player.setPlayWhenReady(true);
            }

            // End of playback goes to the listener; PlayerController forwards only the first such
            // report.
            if(playbackState == Player.STATE_ENDED && getListener() != null)
                getListener().finishedPlaying();
        }
        catch (Exception ex)
        {
            Profiling.sendEvent("Error", "ExoVideoActivity", "onPlayerStateChanged", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
    {

    }

    /**
     * Logs the error, sends it to Profiling as an Info event with the exception type and message,
     * and forwards errorPlayVideo, which PlayerController turns into error code 1.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        Log.log("[ExoVideoActivity][onPlayerError] Some error when play");

        String mes = "Some error when play";

        if(error != null) {
            mes = mes + ": Type = " + error.type + " Message = " + error.getMessage();
        }

        Profiling.sendEvent("Info", "ExoVideoActivity", "onPlayerError", mes);

        if(getListener() != null)
            getListener().errorPlayVideo();
    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {

    }

    @Override
    public void onSeekProcessed()
    {

    }
}
