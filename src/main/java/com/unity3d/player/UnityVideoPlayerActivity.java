/*
 * Plays one video full screen and closes itself when the video ends, fails or, in control mode 2,
 * is touched. onCreate reads the intent extras, builds the layout and starts preparing the player
 * without blocking. onPrepared then sizes the surface, starts playback and shows the controller.
 * The MediaPlayerControl methods at the end pass the controller's requests through to the same
 * player.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

/**
 * Plays a video from the app's assets, or from a URL, in front of a background colour, and closes
 * when it ends. The control mode picks the controls: 0 full, 1 without fast-forward and rewind,
 * 2 none and a touch ends the video, 3 none. The scaling mode sizes the video: 0 its own size,
 * 1 fitted inside the screen, 2 filling the screen (both keeping its aspect), 3 stretched.
 */
public class UnityVideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback,
        MediaController.MediaPlayerControl {
    /**
     * Created in onCreate, before the data source is set, so onDestroy can release it even when
     * opening the video failed.
     */
    private MediaPlayer player;
    private SurfaceView surface;
    private MediaController controller;
    private int controlMode;
    private int scalingMode;
    /**
     * Holds the last percentage from onBufferingUpdate for getBufferPercentage, and stays 0 until
     * the first report.
     */
    private int bufferPercentage;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no orientation extra, the activity keeps the unspecified orientation and follows
        // the system.
        setRequestedOrientation(intent.getIntExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        controlMode = intent.getIntExtra("controlMode", 0);
        scalingMode = intent.getIntExtra("scalingMode", 1);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(intent.getIntExtra("backgroundColor", Color.BLACK));
        surface = new SurfaceView(this);
        // The callback is registered before the surface exists, so surfaceCreated can still hand
        // its holder to the player.
        surface.getHolder().addCallback(this);
        layout.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(layout);

        String fileName = intent.getStringExtra("fileName");
        player = new MediaPlayer();
        try {
            if (intent.getBooleanExtra("isURL", false)) {
                player.setDataSource(fileName);
            } else {
                // openFd works only on an asset stored uncompressed; otherwise it throws, and the
                // catch below ends the activity.
                AssetFileDescriptor file = getAssets().openFd(fileName);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // setDataSource has taken what it needs once it returns, so the asset descriptor
                // can be closed here.
                file.close();
            }
        } catch (Exception e) {
            // Any failure to open the video ends the activity. The return skips the listeners and
            // prepareAsync, so no callback ever reaches the unprepared player.
            Log.v("Unity", "Unable to play " + fileName + ": " + e);
            finish();
            return;
        }
        // The listeners are set before prepareAsync so that the prepared, error and completion
        // calls cannot be missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.prepareAsync();
        if (controlMode == 0 || controlMode == 1) {
            // Only modes 0 and 1 get a controller; the boolean shows the fast-forward and rewind
            // buttons in mode 0 alone.
            controller = new MediaController(this, controlMode == 0);
            controller.setMediaPlayer(this);
            controller.setAnchorView(surface);
        }
    }

    /**
     * Sizes the surface from the screen and the video. With a 1280x720 screen and a 640x480 video,
     * fit is min(2, 1.5) = 1.5 and gives 960x720, fill is 2 and gives 1280x960, and mode 0 keeps
     * 640x480. Mode 3, or a video that reports no size, takes the whole screen. Any other mode
     * number is treated as fill.
     */
    public void onPrepared(MediaPlayer mp) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int width = screen.widthPixels;
        int height = screen.heightPixels;
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        if (scalingMode != 3 && videoWidth > 0 && videoHeight > 0) {
            float fit = Math.min((float) width / videoWidth, (float) height / videoHeight);
            float fill = Math.max((float) width / videoWidth, (float) height / videoHeight);
            float scale = scalingMode == 0 ? 1 : scalingMode == 1 ? fit : fill;
            width = Math.round(videoWidth * scale);
            height = Math.round(videoHeight * scale);
        }
        // Centred layout params keep a fitted video in the middle. A filling video overflows
        // equally on both sides.
        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        mp.start();
        if (controller != null) {
            controller.show();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("Unity", "Unable to play the video: error " + what + ", " + extra);
        finish();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion as well.
        return true;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlMode == 2) {
                finish();
            } else if (controller != null) {
                controller.show();
            }
        }
        // Every touch is consumed, but only a finger going down ends the video or shows the
        // controls again.
        return true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Attaching the display works whether the surface arrives before or after preparation
        // ends.
        player.setDisplay(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    /**
     * Seeking is reported as possible in every mode; mode 1 only hides the buttons.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
