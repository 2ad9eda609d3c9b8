/*
 * Shows a full-screen image with a close button and reports taps to a PostVideoActivityListener.
 * onCreate hides the title and system bars and inflates the layout. It then loads the main image
 * from a file path passed in the launching intent, and the close icon from the file path that
 * ResourceManager maps the configured close-button URL to. Taps on the image, taps on the close
 * button and the back key become tapTargetView or tapCloseView calls on the listener; nothing here
 * calls finish, so closing is left to whoever holds the listener. Each setup step catches its own
 * exceptions and reports them through Profiling.
 */
package com.mivetro.video.postvideo;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.io.File;

public class PostVideoActivity extends Activity {


    /**
     * Receives tap events; it stays null until setListener is called, and taps before then are
     * dropped by the null checks.
     */
    private PostVideoActivityListener listener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // fullScreen must run before setContentView, because Android throws if
            // requestWindowFeature is called after content has been set.
            fullScreen();
            setContentView(R.layout.post_video_layout);
            setImageView();
            setCloseButton();
        }catch (Exception ex){
            // The inner steps catch their own errors, so this mainly covers setContentView
            // failing; the activity then stays open without its content.
            Profiling.sendEvent("Error", "PostVideoActivity", "onCreate", ex.getMessage());
            ex.printStackTrace();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied each time the window regains focus, since they may
        // have been cleared while it was unfocused.
        if (hasFocus){
            try {
                // The immersive system-UI flags need API 19 (KitKat); older devices keep only the
                // FLAG_FULLSCREEN window flag set in fullScreen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View decorView = getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }catch (Exception ex){
                Profiling.sendEvent("Error", "PostVideoActivity", "onWindowFocusChanged", ex.getMessage());
                ex.printStackTrace();
            }

        }
    }


    protected void setImageView(){
        try {
            ImageButton imageButton = findViewById(R.id.imageButton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickTarget();
                }
            });
            // PostVideoController puts this path under the same key; a missing extra makes new
            // File throw, and the catch leaves the button without an image.
            String imagePath = getIntent().getStringExtra(Constants.FileName);
            imageButton.setImageURI(Uri.fromFile(new File(imagePath)));
        }catch (Exception e){
            Profiling.sendEvent("Error", "PostVideoActivity", "setImageView", e.getMessage());
            Log.log("[PostVideoActivity][setImageView] Error set image for Close Button");
        }
    }


    protected void setCloseButton(){
        try {
            ImageButton closeButton = findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickClose();
                }
            });
            String closeURL = Configuration.getInstance().getCloseButtonURL();
            // The icon is read from the local file ResourceManager maps the configured URL to, not
            // fetched from the URL itself.
            closeButton.setImageURI(Uri.fromFile(new File(ResourceManager.getInstance().pathToFileFromURL(closeURL))));
        }catch (Exception e){
            Profiling.sendEvent("Error", "PostVideoActivity", "setCloseButton", e.getMessage());
            Log.log("[PostVideoActivity][setCloseButton] Error set image for Close Button");
        }
    }


    public void setListener(PostVideoActivityListener listener) {
        this.listener = listener;
    }

    private void clickClose(){
        if (listener != null){
            listener.tapCloseView();
        }
    }

    private void clickTarget(){
        if (listener != null){
            listener.tapTargetView();
        }
    }

    protected void fullScreen(){
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }

        }catch (Exception e){
            Profiling.sendEvent("Error", "PostVideoActivity", "fullScreen", e.getMessage());
            Log.log("[ExoVideoActivity][fullScreen] Error make activity full screen.");
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a close tap and does not call super, so the activity stays until the
        // listener's side finishes it.
        clickClose();
    }
}
