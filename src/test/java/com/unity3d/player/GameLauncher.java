/*
 * Runs the game once under Robolectric as a single JUnit test and prints what it observes, each
 * line prefixed "launcher: ". The one test method goes through a fixed order: licensing service
 * installed, game started and its warning accepted, engine initialised over the fake GL, then
 * device queries, input, on-screen text, device services, score calls, the video player, and
 * finally quit and teardown. The steps that queue engine work are followed by Game.settle, so the
 * GL thread and the main looper have caught up before anything is read or printed.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.example.ScriptBridge.JavaClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric is the host. It starts the game as Android does, plays the GPU's part,
 * the player's input and the calls that the engine and the game's scripts make, then ends it.
 * Run it with: mvn -q test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    /**
     * Registered with ShadowMediaPlayer as a 3000 ms clip before showVideoPlayer, so the player
     * has media info to play and an end to reach.
     */
    private static final String VIDEO = "https://localhost/intro.mp4";
    // Straight to the process's standard output, in order with what the engine stand-in prints there.
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    @Test
    public void run() {
        // Routes android.util.Log output to OUT, so log lines from the game and the services
        // appear in order among the launcher's own lines.
        ShadowLog.stream = OUT;
        // Installed before start, so the licence check made during start binds to this service;
        // the later showBuildSetup line prints the outcome, which LaunchTest expects to be false.
        Game.installLicensingService();

        ActivityController<JavaClass> controller = Game.start();
        JavaClass game = controller.get();
        // The dialog is printed before it is clicked; if it were missing, the next line would
        // throw on null.
        say("the compatibility warning shows: " + (ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted before the engine is
        // initialised.
        shadowOf(Looper.getMainLooper()).idle();

        Game.initEngine(game);
        // One frame beyond the two that initEngine draws, then settle, so what that frame queues
        // has run before the licence result is printed.
        game.onDrawFrame(Game.GL);
        Game.settle(game);
        say("licence allowed: " + game.showBuildSetup());

        say("CPU " + game.getCPUType() + " x" + game.getCPUCount() + ", " + game.getTotalMemory() + " MB, Android "
                + game.getAndroidVersion() + " (" + game.getAndroidID() + "), " + game.getHardwareModel()
                + ", id " + game.getDeviceUniqueIdentifier() + ", internet " + game.getInternetReachability()
                + ", language " + game.getSystemLanguage() + ", up " + game.getUptimeMillis() + " ms");

        // R down and up, a touch down at (100,200) and up 16 ms later at (120,210), then the
        // device lying face up with gravity along +z.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_R));
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_UP, 120, 210, 0));
        Game.sense(game, 0, 0, SensorManager.GRAVITY_EARTH);

        // The text input opens holding "Player" with the hint "Your name"; type index 6 is the
        // person-name type in InputTest's table. The padded text is typed and the view under
        // R.integer.splash_mode is clicked, which InputTest expects to send the trimmed text
        // "Daisy" and close the input.
        game.showSoftInput("Player", 6, false, false, false, true, "Your name");
        ((EditText) game.findViewById(com.openfeint.api.R.menu.of_dashboard)).setText("  Daisy  ");
        game.findViewById(com.kiork.cowsdontfly.R.integer.splash_mode).performClick();

        game.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        game.setWakeLock(true);
        game.vibrate(40);
        game.openURL("https://localhost/cows");
        // getNextStartedActivity takes openURL's intent off the queue; otherwise the later read
        // after showVideoPlayer would get this intent instead of the video's.
        say("opened " + shadowOf(game).getNextStartedActivity());
        say("libunity loads: " + game.loadLibrary("unity"));

        // 1200 then 800 on the same leaderboard: as in ScriptCallsTest, the second is logged as
        // not above the first.
        JavaClass.OpenFeintSubmitScore(1200);
        JavaClass.OpenFeintSubmitScore(800);
        JavaClass.OpenFeintSubmitAchievement(7);
        JavaClass.OpenFeintOpenDashboard();

        // MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(3000, 0));
        game.showVideoPlayer(VIDEO, Color.BLACK, 1, 1, true);
        Game.settle(game);
        Intent video = shadowOf(game).getNextStartedActivity();
        say("video player started: " + video + " " + video.getExtras());
        // Robolectric records the started intent but does not launch it, so the launcher builds
        // the video activity from that intent itself.
        UnityVideoPlayerActivity player = Robolectric.buildActivity(UnityVideoPlayerActivity.class, video).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        say("video playing: " + player.isPlaying());
        // Four seconds of main-looper time pass the 3 s clip's end, after which the player is
        // expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        say("video closed when done: " + player.isFinishing());

        // Back asks the game to quit: the engine answers its next frame with false.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Settling first lets the engine see the back key before the next frame, whose false
        // answer makes the game finish.
        Game.settle(game);
        game.onDrawFrame(Game.GL);
        say("finishing: " + game.isFinishing());
        // Settling after pause lets the engine's pause work on the GL thread finish before stop
        // and destroy tear the activity down.
        controller.pause();
        Game.settle(game);
        controller.stop().destroy();
        say("ended");
    }

    /**
     * Writes to OUT, which autoflushes, so each line is out before the next engine or log output.
     */
    private static void say(String line) {
        OUT.println("launcher: " + line);
    }
}
