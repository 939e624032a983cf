package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.licensing.LicensingService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.example.ScriptBridge.JavaClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The host's part for the start and the tests: the device, the GPU, and what the engine stand-in received. */
final class Game {
    /** A GL10 whose glGetString answers a version; its other calls do nothing. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0 (host)" : null);

    /**
     * ENGINE_LOG must be set: Paths.get of a null string throws NullPointerException, and every
     * test using this class then fails.
     */
    private static final Path ENGINE_LOG = Paths.get(System.getenv("ENGINE_LOG"));

    private Game() {
    }

    /** The store's licensing service on the device: the stand-in, which refuses every check. */
    static void installLicensingService() {
        // Binding the intent with this action and the package com.android.vending reaches this
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", LicensingService.class.getName()), new LicensingService());
    }

    /** Starts the game as Android does, on a device with an accelerometer and a magnetometer. */
    static ActivityController<JavaClass> start() {
        // The sensors are added before the activity is built, so they exist when its setup asks
        // for them.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // setup() runs create, start, post-create and resume, and makes the activity visible.
        return Robolectric.buildActivity(JavaClass.class).setup();
    }

    /** Plays the GPU's part up to the engine's initialisation: surface created and changed, two frames. */
    static void initEngine(UnityPlayerActivity activity) {
        // These renderer calls run on the test thread with the proxy GL. The size 800 by 480 is
        // what the engine later receives as "nativeResize 800x480".
        activity.onSurfaceCreated(GL, null);
        activity.onSurfaceChanged(GL, 800, 480);
        // Two frames are needed. The first loads no engine files, and the second initialises the
        // engine.
        activity.onDrawFrame(GL);
        activity.onDrawFrame(GL);
        settle(activity);
    }

    /** The device lies still under the given acceleration; the magnetic field points north and down. */
    static void sense(UnityPlayerActivity activity, float x, float y, float z) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { x, y, z }).setTimestamp(1).build());
        // The field is fixed at 0, 22, -40, so only the acceleration differs between calls.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] { 0, 22, -40 }).setTimestamp(2).build());
    }

    /** Waits until the GL thread has run what was queued on it, then runs what the main thread has waiting. */
    static void settle(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // queueEvent runs events in order, so once this latch opens, everything queued before it
        // has run. Child 0 must be the GLSurfaceView, or the cast throws.
        CountDownLatch done = new CountDownLatch(1);
        ((GLSurfaceView) content.getChildAt(0)).queueEvent(done::countDown);
        try {
            // After ten seconds the test fails instead of hanging.
            assertTrue("the GL thread runs", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The main looper runs only after the GL thread, so work the GL thread posted back to it
        // runs too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine log's length: what the engine receives from now on follows it. */
    static long mark() {
        try {
            // When there is no log yet, the mark is 0, so the next engineCalls reads the whole
            // file.
            return Files.exists(ENGINE_LOG) ? Files.size(ENGINE_LOG) : 0;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The calls that the engine stand-in received since the mark, each as "name arguments". */
    static List<String> engineCalls(long mark) {
        List<String> calls = new ArrayList<String>();
        try {
            byte[] all = Files.readAllBytes(ENGINE_LOG);
            // The cut is made on bytes, before decoding. For example, with a 100-byte log and mark
            // 40, only the last 60 bytes are read.
            String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                // Lines without the "engine: " prefix are other output in the same log and are
                // skipped.
                if (line.startsWith("engine: ")) {
                    calls.add(line.substring("engine: ".length()));
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return calls;
    }
}
