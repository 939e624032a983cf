/*
 * Runs the game activity under Robolectric and checks its device queries, its device control and
 * the launch of the video player. It also checks the CPU probe's feature bits and processor name.
 * The system services are shadowed so that each test can set the device id, network, permission,
 * vibrator and media info that the code reads back.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.Locale;

import org.example.ScriptBridge.JavaClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Device queries, device control, the video player and the CPU probe's rule. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void deviceQueriesAnswerForThisDevice() {
        // The controller is kept so that the test can pause and resume the activity after changing
        // the shadowed device state.
        ActivityController<JavaClass> controller = Game.start();
        JavaClass game = controller.get();
        assertTrue(game.getTotalMemory() > 0);
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Locale.setDefault(Locale.FRANCE);
        // The queries are read only after the activity has gone through a pause and resume with
        // the new state.
        controller.pause().resume();
        assertEquals("356938035643809", game.getDeviceUniqueIdentifier());
        // A connected Wi-Fi network is expected to report reachability 2.
        assertEquals(2, game.getInternetReachability());
        // For the French locale the expected language is the three-letter ISO code of French.
        assertEquals("fra", game.getSystemLanguage());

        // Without the phone permission the id falls back to ANDROID_ID; offline, nothing is reachable.
        shadowOf(phone).setReadPhoneStatePermission(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals("9774d56d682e549c", game.getDeviceUniqueIdentifier());
        // With no active network, reachability is expected to be 0.
        assertEquals(0, game.getInternetReachability());
    }

    @Test
    public void deviceControlActsOnTheDevice() {
        JavaClass game = Game.start().get();
        game.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

        game.setWakeLock(true);
        // The wake lock is taken twice, and one release is expected to leave it not held.
        game.setWakeLock(true);
        game.setWakeLock(false);
        assertFalse(game.hasWakeLock());

        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
        game.vibrate(40);
        assertEquals(40, vibrator.getMilliseconds());
        game.vibrate(0);
        // A duration of 0 is expected to leave the vibrator off.
        assertFalse(vibrator.isVibrating());

        game.openURL("https://localhost/cows");
        assertEquals(Uri.parse("https://localhost/cows"), shadowOf(game).getNextStartedActivity().getData());
        game.openURL("movies/intro.mp4");
        Intent file = shadowOf(game).getNextStartedActivity();
        // A string without a scheme is expected to open as a local file, typed as MP4 video by its
        // extension.
        assertEquals(Uri.fromFile(new File("movies/intro.mp4")), file.getData());
        assertEquals("video/mp4", file.getType());

        assertTrue(game.loadLibrary("unity"));
        assertFalse(game.loadLibrary("no-such-library"));
    }

    @Test
    public void videoPlayerPlaysTheUrlItWasGivenWithItsModes() {
        String url = "https://localhost/intro.mp4";
        // The shadow player needs media info registered for the URL, or preparing it would fail.
        // The create listener gives each new player a 320x240 video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
        });
        JavaClass game = Game.start().get();
        game.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        game.showVideoPlayer(url, Color.BLUE, 2, 2, true);
        Game.settle(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The game is expected to launch the video player through an intent, which the test then
        // reuses to build the player activity itself.
        assertEquals(UnityVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        UnityVideoPlayerActivity player = Robolectric.buildActivity(UnityVideoPlayerActivity.class, intent).setup().get();
        // Idling the main looper lets the asynchronous prepare complete, so onPrepared starts
        // playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        ViewGroup background = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.BLUE, ((ColorDrawable) background.getBackground()).getColor());
        // Filling the 320x470 screen keeps the 4:3 aspect.
        ViewGroup.LayoutParams size = background.getChildAt(0).getLayoutParams();
        // Fill takes max(320/320, 470/240) ≈ 1.958. The width becomes 320 × 1.958 ≈ 626.7, rounded
        // to 627, and the height 240 × 1.958 = 470.
        assertEquals(627, size.width);
        assertEquals(470, size.height);
        // Control mode 2: no controls, and a touch ends the video.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoMissingFromTheAssetsEndsThePlayer() {
        JavaClass game = Game.start().get();
        game.showVideoPlayer("missing.mp4", Color.BLACK, 0, 1, false);
        Game.settle(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // An asset path that cannot be opened sends onCreate into its catch, which finishes the
        // activity during setup.
        assertTrue(Robolectric.buildActivity(UnityVideoPlayerActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void cpuDescriptionLackingEitherFeatureGivesTheFallbackLoad() {
        // 0x22 is vfpv3's bit 2 together with vfpd32's bit 0x20.
        assertEquals(0x22, new CpuArch("Processor\t: ARMv7 rev 2 (v7l)\nFeatures\t: swp half vfp vfpv3 neon vfpd32\n").getCpuFeatures());
        assertEquals(2, new CpuArch("Features\t: swp half vfp vfpv3 neon\n").getCpuFeatures());
        // A Features line with neither flag gives 0.
        assertEquals(0, new CpuArch("Features\t: fp asimd evtstrm\n").getCpuFeatures());
        // The Processor line is read before "model name", so its value is returned as it stands.
        assertEquals("ARMv7 rev 2 (v7l)", new CpuArch("Processor\t: ARMv7 rev 2 (v7l)\nFeatures\t: vfp\n").getCpuType());
    }
}
