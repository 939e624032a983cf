/*
 * Follows the game from launch to end through the engine log, Robolectric's dialog shadow, the
 * app's service connections and the sensor manager's listeners. The tests expect the engine's
 * nativeInit during start. On the second frame, file setup, initialisation, resize and resume
 * follow. Back makes the next frame answer false, and a pause after that ends the engine. Pause
 * and resume must reach the engine, the wake lock and the sensors.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.example.ScriptBridge.JavaClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Launch, the render loop, the licence check and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void compatibilityWarningShowsUntilOkAndThePaddedSplashReachesTheEngine() {
        // The mark comes before start because nativeInit is written during start, not during
        // initEngine.
        long mark = Game.mark();
        JavaClass game = Game.start().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The OK click stores warningSoftFloat as true, and that is why the second start in this
        // test shows no dialog.
        assertTrue(game.getPreferences(0).getBoolean("warningSoftFloat", false));
        Game.settle(game);
        // 60x40 ARGB pixels padded to 64x64.
        assertTrue(Game.engineCalls(mark).contains("nativeInit gles_mode=2 bytes=16384 image=64x64 splash=60x40 splash_mode=0 profiler=0"));

        // Resetting clears the last dialog, so a null afterwards proves the second start opened
        // none.
        ShadowAlertDialog.reset();
        Game.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void secondFrameInitialisesTheEngineAndBackQuits() {
        ActivityController<JavaClass> controller = Game.start();
        JavaClass game = controller.get();
        game.onSurfaceCreated(Game.GL, null);
        game.onSurfaceChanged(Game.GL, 800, 480);
        long mark = Game.mark();
        game.onDrawFrame(Game.GL);
        Game.settle(game);
        // The first frame must not yet reach the file step.
        assertFalse(names(Game.engineCalls(mark)).contains("nativeFile"));

        mark = Game.mark();
        game.onDrawFrame(Game.GL);
        Game.settle(game);
        // unityAndroidInit is expected three times, between nativeFile and nativeResize.
        assertEquals(Arrays.asList("nativeRender", "nativeFile", "unityAndroidInit", "unityAndroidInit", "unityAndroidInit",
                "nativeResize", "nativeResume"), names(Game.engineCalls(mark)));
        assertTrue(Game.engineCalls(mark).contains("nativeResize 800x480"));

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Game.settle(game);
        mark = Game.mark();
        game.onDrawFrame(Game.GL);
        assertTrue(game.isFinishing());
        controller.pause();
        Game.settle(game);
        // After the false frame, pause ends the engine with nativeDone and sends no nativePause.
        assertEquals(Arrays.asList("nativeRender -> false", "nativeDone"), Game.engineCalls(mark));
    }

    @Test
    public void licenceCheckAsksTheServiceAndIsRefused() {
        Game.installLicensingService();
        ActivityController<JavaClass> controller = Game.start();
        JavaClass game = controller.get();
        Game.initEngine(game);
        // The licensing service logs each check it receives; the first one must name the game's
        // package.
        assertTrue(ShadowLog.getLogsForTag("LicensingService").get(0).msg.startsWith("check for com.kiork.cowsdontfly "));
        assertFalse(game.showBuildSetup());
        controller.pause().stop().destroy();
        // After destroy, the single connection to the licensing service must have been unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTheDevice() {
        ActivityController<JavaClass> controller = Game.start();
        JavaClass game = controller.get();
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        Game.initEngine(game);
        game.setWakeLock(true);
        long mark = Game.mark();
        controller.pause();
        Game.settle(game);
        // Pausing must send only nativePause, release the wake lock taken above and remove the
        // game as a sensor listener; resuming registers it again.
        assertEquals(Arrays.asList("nativePause"), Game.engineCalls(mark));
        assertFalse(game.hasWakeLock());
        assertFalse(shadowOf(sensors).hasListener(game));

        mark = Game.mark();
        controller.resume();
        Game.settle(game);
        assertTrue(Game.engineCalls(mark).contains("nativeResume"));
        assertTrue(shadowOf(sensors).hasListener(game));
    }

    /**
     * Keeps the first space-separated word of each call, so calls can be compared without their
     * arguments.
     */
    private static List<String> names(List<String> calls) {
        List<String> names = new ArrayList<String>();
        for (String call : calls) {
            names.add(call.split(" ")[0]);
        }
        return names;
    }
}
