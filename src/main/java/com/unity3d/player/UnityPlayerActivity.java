/*
 * Hosts the native engine inside one Android activity, handling its library loading, lifecycle,
 * input and device queries. A static initializer picks the library set from the CPU feature flags
 * and builds the key table. onCreate sets up the GL surface, a text-entry overlay and a padded
 * splash image, then queues nativeInit. The first renders finish engine startup, and lifecycle,
 * key, touch and sensor callbacks forward their data to native methods through the GL thread's
 * event queue. The protected helper methods answer device queries and cache some results until the
 * next onResume.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.openfeint.api.R;
import com.unity3d.player.a.e;
import com.unity3d.player.a.f;
import com.unity3d.player.a.i;
import com.unity3d.player.a.l;
import com.unity3d.player.a.m;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.fmod.FMODAudioDevice;

/**
 * Serves as its own GLSurfaceView renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame
 * run on the GL thread; the UI-thread callbacks reach the engine only by queueing runnables on
 * surfaceView.
 */
public class UnityPlayerActivity extends Activity implements SensorEventListener, GLSurfaceView.Renderer {
    private GLSurfaceView surfaceView ;
    /**
     * Makes onDrawFrame let one successful render pass before it runs the one-time engine startup.
     */
    private boolean skipFirstFrame = true;

    private Vibrator vibrator = null;
    /**
     * Set on the GL thread once startup in onDrawFrame is done; until then key, touch and sensor
     * handlers drop their input and onPause/onResume skip the native pause and resume calls.
     */
    private boolean initialized = false;
    /**
     * Set when nativeRender returns false, so the next onPause queues nativeDone instead of
     * nativePause.
     */
    private boolean quitRequested = false;
    private int frameCount = 0;
    /**
     * Indexed by Android key code; any entry not set below stays 0, and 0 is what the key handlers
     * send for an unmapped key.
     */
    private static int[] keyCodeMap;
    /**
     * False when no "unity" library could be loaded; onCreate then shows only a failure dialog,
     * and onPause/onResume return early because surfaceView was never created.
     */
    private static boolean librariesLoaded = false;
    /**
     * True when only "unity" was loaded without "fmodex"; onResume then creates no audio device.
     */
    private static boolean useFallbackLibs = false;
    /**
     * Static reference to the most recently created instance, set at the start of onCreate.
     */
    public static Activity currentActivity = null;
    private static CpuArch cpuInfo = null;
    private SensorManager sensorManager;
    /**
     * Latest accelerometer reading scaled to units of g with the sign flipped, read by
     * accelerometerRunnable when it runs on the GL thread.
     */
    float accelerationX, accelerationY, accelerationZ;
    long sensorTimestamp;
    /**
     * Kept between events because a rotation matrix needs both the latest accelerometer and the
     * latest magnetometer vector; both start as zero vectors.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    /**
     * Orientation code 0 to 6 computed in onSensorChanged and sent by orientationRunnable.
     */
    int deviceOrientation;
    /**
     * These four caches stay null until the matching getter fills them, and onResume resets them
     * to null so they are queried again after each resume.
     */
    private String deviceId = null;
    private String hardwareModel = null;
    private NetworkInfo networkInfo = null;
    private String systemLanguage = null;
    private PowerManager.WakeLock wakeLock;
    private e licenseChecker = null;
    /**
     * Updated only by the license callbacks registered in onDrawFrame and returned by
     * showBuildSetup; stays false until an allow callback arrives.
     */
    private boolean licenseValid = false;
    /**
     * Full-screen layer added above the GL surface that holds the text-entry view while it is
     * shown.
     */
    FrameLayout overlayLayout;
    private FMODAudioDevice audioDevice;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * True while the text-entry overlay is up; key and touch handlers then stop forwarding input
     * to the engine.
     */
    boolean softInputShowing = false;

    static {
        // Runs once when the class loads, so the library choice is made before any activity
        // instance exists.
        cpuInfo = new CpuArch();
        int cpuFeatures = cpuInfo.getCpuFeatures();
        Log.v("Unity", "cpuarch.GetCpuFeatures() = " + cpuFeatures);
        Log.v("Unity", "cpuarch.GetTotalMemory() = " + cpuInfo.getTotalMemory());

        librariesLoaded = true;
        // Both bit 0x2 and bit 0x20 of the feature mask must be set to try the "fmodex" plus
        // "unity" pair; if either is clear, or either load fails, the code falls through to the
        // fallback below.
        if (((cpuFeatures & 2) != 0) && ((cpuFeatures & 0x20) != 0)) {
            try {
                System.loadLibrary("fmodex");
                System.loadLibrary("unity");
            } catch(UnsatisfiedLinkError e) {
                Log.v("Unity", "Unable to load libraries: " + e);
                librariesLoaded = false;
            }
        } else {
            librariesLoaded = false;
        }

        // Fallback path: loads "unity" alone and flags compatible mode; librariesLoaded ends false
        // only if this second attempt also fails.
        if (!librariesLoaded) {
            librariesLoaded = true;
            useFallbackLibs = true;
            try {
                System.loadLibrary("unity");
            } catch(UnsatisfiedLinkError e) {
                Log.v("Unity", "Unable to load libraries: " + e);
                librariesLoaded = false;
            }
        }

        // Sized to the largest key code plus one so any code up to getMaxKeyCode can index it
        // directly.
        keyCodeMap = new int[KeyEvent.getMaxKeyCode() + 1];

        for (int i=0; i <= KeyEvent.getMaxKeyCode(); i++) {
            keyCodeMap[i] = 0;
        }

        // Android key codes mapped to Unity key codes
        keyCodeMap[KeyEvent.KEYCODE_0] = 48;
        keyCodeMap[KeyEvent.KEYCODE_1] = 49;
        keyCodeMap[KeyEvent.KEYCODE_2] = 50;
        keyCodeMap[KeyEvent.KEYCODE_3] = 51;
        keyCodeMap[KeyEvent.KEYCODE_4] = 52;
        keyCodeMap[KeyEvent.KEYCODE_5] = 53;
        keyCodeMap[KeyEvent.KEYCODE_6] = 54;
        keyCodeMap[KeyEvent.KEYCODE_7] = 55;
        keyCodeMap[KeyEvent.KEYCODE_8] = 56;
        keyCodeMap[KeyEvent.KEYCODE_9] = 57;
        // Letters map to their lowercase character codes (KEYCODE_A to 97, KEYCODE_Z to 122), and
        // digits above map to 48 through 57.
        keyCodeMap[KeyEvent.KEYCODE_A] = 97;
        keyCodeMap[KeyEvent.KEYCODE_B] = 98;
        keyCodeMap[KeyEvent.KEYCODE_C] = 99;
        keyCodeMap[KeyEvent.KEYCODE_D] = 100;
        keyCodeMap[KeyEvent.KEYCODE_E] = 101;
        keyCodeMap[KeyEvent.KEYCODE_F] = 102;
        keyCodeMap[KeyEvent.KEYCODE_G] = 103;
        keyCodeMap[KeyEvent.KEYCODE_H] = 104;
        keyCodeMap[KeyEvent.KEYCODE_I] = 105;
        keyCodeMap[KeyEvent.KEYCODE_J] = 106;
        keyCodeMap[KeyEvent.KEYCODE_K] = 107;
        keyCodeMap[KeyEvent.KEYCODE_L] = 108;
        keyCodeMap[KeyEvent.KEYCODE_M] = 109;
        keyCodeMap[KeyEvent.KEYCODE_N] = 110;
        keyCodeMap[KeyEvent.KEYCODE_O] = 111;
        keyCodeMap[KeyEvent.KEYCODE_P] = 112;
        keyCodeMap[KeyEvent.KEYCODE_Q] = 113;
        keyCodeMap[KeyEvent.KEYCODE_R] = 114;
        keyCodeMap[KeyEvent.KEYCODE_S] = 115;
        keyCodeMap[KeyEvent.KEYCODE_T] = 116;
        keyCodeMap[KeyEvent.KEYCODE_U] = 117;
        keyCodeMap[KeyEvent.KEYCODE_V] = 118;
        keyCodeMap[KeyEvent.KEYCODE_W] = 119;
        keyCodeMap[KeyEvent.KEYCODE_X] = 120;
        keyCodeMap[KeyEvent.KEYCODE_Y] = 121;
        keyCodeMap[KeyEvent.KEYCODE_Z] = 122;
        keyCodeMap[KeyEvent.KEYCODE_APOSTROPHE] = 39;
        keyCodeMap[KeyEvent.KEYCODE_AT] = 64;
        keyCodeMap[KeyEvent.KEYCODE_BACKSLASH] = 92;
        keyCodeMap[KeyEvent.KEYCODE_COMMA] = 44;
        keyCodeMap[KeyEvent.KEYCODE_ENTER] = 10;
        keyCodeMap[KeyEvent.KEYCODE_EQUALS] = 61;
        keyCodeMap[KeyEvent.KEYCODE_GRAVE] = 96;
        keyCodeMap[KeyEvent.KEYCODE_LEFT_BRACKET] = 91;
        keyCodeMap[KeyEvent.KEYCODE_MINUS] = 45;
        keyCodeMap[KeyEvent.KEYCODE_PERIOD] = 46;
        keyCodeMap[KeyEvent.KEYCODE_PLUS] = 43;
        keyCodeMap[KeyEvent.KEYCODE_POUND] = 35;
        keyCodeMap[KeyEvent.KEYCODE_RIGHT_BRACKET] = 93;
        keyCodeMap[KeyEvent.KEYCODE_SEMICOLON] = 59;
        keyCodeMap[KeyEvent.KEYCODE_SLASH] = 47;
        keyCodeMap[KeyEvent.KEYCODE_SPACE] = 32;
        keyCodeMap[KeyEvent.KEYCODE_STAR] = 42;
        keyCodeMap[KeyEvent.KEYCODE_TAB] = 9;
        // Modifier, navigation and system keys get codes above 255, out of the range used for the
        // character keys.
        keyCodeMap[KeyEvent.KEYCODE_SHIFT_LEFT] = 304;
        keyCodeMap[KeyEvent.KEYCODE_SHIFT_RIGHT] = 303;
        keyCodeMap[KeyEvent.KEYCODE_ALT_LEFT] = 308;
        keyCodeMap[KeyEvent.KEYCODE_ALT_RIGHT] = 307;
        keyCodeMap[KeyEvent.KEYCODE_DEL] = 8;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_DOWN] = 274;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_UP] = 273;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_LEFT] = 276;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_RIGHT] = 275;
        keyCodeMap[KeyEvent.KEYCODE_BACK] = 27;
        keyCodeMap[KeyEvent.KEYCODE_MENU] = 319;
        keyCodeMap[KeyEvent.KEYCODE_POWER] = 320;
        keyCodeMap[KeyEvent.KEYCODE_HOME] = 278;
        keyCodeMap[KeyEvent.KEYCODE_SOFT_LEFT] = 310;
        keyCodeMap[KeyEvent.KEYCODE_SOFT_RIGHT] = 309;
        keyCodeMap[KeyEvent.KEYCODE_SEARCH] = 283;
        keyCodeMap[KeyEvent.KEYCODE_CALL] = 284;
        keyCodeMap[KeyEvent.KEYCODE_ENDCALL] = 285;
        keyCodeMap[KeyEvent.KEYCODE_CAMERA] = 286;
        keyCodeMap[KeyEvent.KEYCODE_FOCUS] = 287;
        keyCodeMap[KeyEvent.KEYCODE_HEADSETHOOK] = 288;
    }

    /**
     * Reads the acceleration fields when it runs, not when it is queued, so if several are pending
     * they all send the newest reading; one instance is reused to avoid an allocation per sensor
     * event.
     */
    private Runnable accelerometerRunnable = new Runnable() {
        public void run() {
            nativeSensor(accelerationX, accelerationY, accelerationZ, sensorTimestamp);
        } 
    };

    /**
     * Apart from initJni, which onCreate calls on the UI thread, the shown code calls every one of
     * these from the GL thread, either inside renderer callbacks or through
     * surfaceView.queueEvent.
     */
    private final native void initJni();
    private final native void nativeInit(int gles_mode, byte[] image, int image_width, int image_height, int splash_width, int splash_height, int splash_mode, boolean showProfiler);
    private final native void nativeDone();
    private final native void nativePause();
    private final native void nativeResume();
    private final native void nativeFile(String path);
	final native void nativeSensor(float x, float y, float z, long timestamp);
    private final native void nativeKeyDown(int keycode);
    private final native void nativeKeyUp(int keycode);
    private final native void nativeJoyButtonState(int joystick, int button, int state);
    private final native void nativeTouch(int id, float x, float y, int state, long timestamp);
    private final native boolean nativeRender();
    private final native void nativeRecreateGfxState();
    private final native void nativeResize(int width, int height);
    private final native void unityAndroidInit(String dataDir, String dataLibDir, String resultsDir);
    private final native void nativeSoftInputClosed();
    private final native void nativeSetInputString(String input);
	private final native String nativeGetLicenseKey();
    private final native String nativeGetLicenseDeviceId();
	private final native int nativeGetLicensePolicy();

    final native void nativeDeviceOrientation(int orientation);

    /**
     * Builds and shows the text-entry overlay on the UI thread, so it can be called from any
     * thread; any previous overlay view is removed first, so only one is shown at a time.
     */
    protected void showSoftInput(final String text, final int inputType, final boolean autocorrection, final boolean multiline, final boolean secure, final boolean placeholderText, final String placeholderTextString) {
        runOnUiThread(new Runnable()  {
            public void run() {
                overlayLayout.removeAllViews();
                View view = createSoftInput();
                final EditText edit = view.findViewById(R.menu.of_dashboard);
                edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edit.setText(text);
                edit.setHint(placeholderTextString);
                // The three boolean flags are combined here and ORed into the class chosen by
                // inputType; for example inputType 1 with autocorrection gives TYPE_CLASS_TEXT |
                // CAP_SENTENCES | AUTO_CORRECT.
                int uiInputType = 0;
                if (autocorrection) uiInputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                if (multiline) uiInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                if (secure) uiInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            	// inputType values 0 to 7 are handled; any other value leaves the input type the
            	// inflated layout set.
            	switch(inputType) {
                    case 0:
                        // Default
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | uiInputType);
                        break;
                    case 1:
                        // Capitalized sentences
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | uiInputType);
                        break;
                    case 2:
                        // Signed decimal number
                        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | uiInputType);
                        break;
                    case 3:
                        // URI
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | uiInputType);
                        break;
                    case 4:
                        // NumberPad
                        edit.setInputType(InputType.TYPE_CLASS_NUMBER | uiInputType);
                        break;
                    case 5:
                        // PhonePad
                        edit.setInputType(InputType.TYPE_CLASS_PHONE | uiInputType);
                        break;
                    case 6:
                        // Person name
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | uiInputType);
                        break;
                    case 7:
                        // EmailAddress
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | uiInputType);
                        break;
                }

                edit.setClickable(true);

                // Selecting the preset text in single-line mode means the first keystroke replaces
                // it rather than appending to it.
                if (!multiline) {
                    edit.selectAll();
                }

                overlayLayout.addView(view);
                // Set only after the view is added, so the key handlers' checks match what is on
                // screen.
                softInputShowing = true;
                edit.requestFocus();
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edit, 0);
            }
        }); 
    }
    
	/**
	 * Closes the overlay, and when submit is true also hands the trimmed text to the engine; the
	 * back key, onPause and onResume pass false so the text is dropped.
	 */
	protected void hideSoftInput(boolean submit) {
        softInputShowing = false;
        EditText edit = findViewById(R.menu.of_dashboard);
        // The text is read now, before the UI-thread removal below can take the EditText out of
        // the view tree; it is null if no EditText is found.
        final String inputValue = edit == null ? null : edit.getText().toString().trim();
        if (edit != null) {
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
        final UnityPlayerActivity activity = this;
        // Both native calls go into one GL runnable so the engine gets the text before the close
        // notice; nativeSoftInputClosed runs whether or not text was sent.
        surfaceView.queueEvent(new Runnable() {
            public void run() {
				if (submit && (inputValue != null)) {
					activity.nativeSetInputString(inputValue);
				}
                activity.nativeSoftInputClosed();
            }
        });
        // View removal is posted to the UI thread because hideSoftInput is also called from the
        // GL-side key handling path.
        runOnUiThread(new Runnable() {
            public void run() {
                activity.overlayLayout.removeAllViews();
            }
        });
    }

    /**
     * Inflates the overlay layout and wires the keyboard Done action and the layout's button to a
     * submitting hideSoftInput(true).
     */
    protected View createSoftInput() {
        View view = LayoutInflater.from(this).inflate(R.layout.of_native_loader, null);
        final UnityPlayerActivity activity = this;
        ((EditText)view.findViewById(R.menu.of_dashboard)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
             public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.hideSoftInput(true);
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });
        view.findViewById(com.kiork.cowsdontfly.R.integer.splash_mode).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.hideSoftInput(true);
                }
            });
        return view;
    }

        /**
         * Checks library state, sets up the window, surface, overlay and wake lock, then prepares
         * the splash image and queues nativeInit on the GL thread.
         */
        @Override protected void onCreate(Bundle savedInstanceState) {
        currentActivity = this;
        Log.v("Unity", "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // With no engine library nothing else is set up; the dialog cannot be cancelled and its
        // only button finishes the activity.
        if (!librariesLoaded) {
            final Activity activity = this;

            AlertDialog failureDialog = new AlertDialog.Builder(this)
                .setTitle("Failure to initialize!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                .setMessage("Your hardware does not support this application, sorry!")
                .create();

            failureDialog.setCancelable(false);
            failureDialog.show();
            return;
        }

        // In compatible mode a warning is shown, and tapping OK stores "warningSoftFloat" so the
        // warning is not shown on later launches.
        if (useFallbackLibs) {
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            AlertDialog warningDialog = new AlertDialog.Builder(this)
                .setTitle("Warning!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("warningSoftFloat", true);
                            editor.commit();
                        }
                    })
                .setMessage("Application was unable to load optimized libraries (possibly because your hardware does not fully support this application). It will run in 'compatible mode', with audio disabled")
                .create();
            // The dialog is built each time, but only shown while the stored flag is still false.
            if (!preferences.getBoolean("warningSoftFloat", false)) {
                warningDialog.show();
            }
        }

        // initJni runs before any other native call in this class.
        initJni();
        // The wake lock is only created here; setWakeLock acquires and releases it, and onPause
        // always releases it.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
        new PlayerPrefs(getPreferences(MODE_PRIVATE));
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These values are looked up by resource name in the app package; a gles_mode of 2 is
        // passed to UnityGLSurfaceView as true.
        int gles_mode = getResources().getInteger(getResources().getIdentifier("gles_mode", "integer", getPackageName()));
        boolean profiler = getResources().getBoolean(getResources().getIdentifier("profiler", "bool", getPackageName()));
        int splashMode = getResources().getInteger(getResources().getIdentifier("splash_mode", "integer", getPackageName()));
        surfaceView = new UnityGLSurfaceView(this, gles_mode == 2) ;
        
		surfaceView.setRenderer(this);
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        surfaceView.setFocusable(true);
        setContentView(surfaceView);
        // The overlay is added after the GL surface so it is drawn on top of it.
        overlayLayout = new FrameLayout(this);
        addContentView(overlayLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Bitmap splash = null;
		int splashResourceID = getResources().getIdentifier("app_splash", "drawable", getPackageName());

        // The stream is closed in finally even if decoding throws.
        InputStream is = getResources().openRawResource(splashResourceID);
        try {
            splash = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch(IOException e) {
            }
        }
        ByteBuffer splashbuf;
        int w = splash.getWidth();
        int h = splash.getHeight();
        int rb = splash.getRowBytes();
        // Bytes per pixel come from the row stride, e.g. a 480-pixel row of 960 bytes gives 2; the
        // check below only logs a mismatch and carries on.
        int bpp = rb / w;
        splashbuf = ByteBuffer.allocate (rb * h);
        splash.copyPixelsToBuffer (splashbuf);
        if (splash.getConfig() != Bitmap.Config.RGB_565 || bpp != 2) {
            Log.v("Unity", "image error");
        }
        // pad the splash image to power-of-two dimensions
        int tw = 1 << (32 - Integer.numberOfLeadingZeros(w-1));
        // Rounds up to the next power of two, e.g. h = 320: 319 has 23 leading zeros, 32 - 23 = 9,
        // so 1 << 9 = 512; an exact power such as 512 stays 512, and a size of 1 gives 1.
        int th = 1 << (32 - Integer.numberOfLeadingZeros(h-1));
        int trb = tw * bpp;
        int size = trb * th;
        // Padding is needed only when the rounded buffer size differs from the decoded size; for
        // 480x320 at 2 bytes per pixel that is 1024 * 512 bytes against 960 * 320.
        if (size != rb * h) {
            ByteBuffer tmpbuf = ByteBuffer.allocate (size);
            int i;
            byte[] splashPixels = splashbuf.array();
            byte[] paddedPixels = tmpbuf.array();
            // Each source row goes to the start of a wider target row; the extra columns and rows
            // keep the zero bytes ByteBuffer.allocate fills them with.
            for (i = 0; i < h; i++) {
                System.arraycopy (splashPixels, (i * rb), paddedPixels, (i * trb), rb);
            }
            // nativeInit must run on the GL thread.
            surfaceView.queueEvent(new Runnable() {
                public void run() {
                    // The padded size goes in as the image size and the original w and h as the
                    // splash size, so the engine can tell which part of the buffer holds the
                    // picture.
                    nativeInit(gles_mode, tmpbuf.array(), tw, th, w, h, splashMode, profiler);
                } 
            });
        } else {
            surfaceView.queueEvent(new Runnable() {
                public void run() {
                    nativeInit(gles_mode, splashbuf.array(), w, h, w, h, splashMode, profiler);
                } 
            });
        }
        // Safe to recycle now because the pixels were already copied into arrays of their own.
        splash.recycle();
    }

    /**
     * Runs every frame on the GL thread: it sets up license checking once a key exists, renders,
     * and on the second successful frame finishes engine startup.
     */
    @Override public void onDrawFrame(GL10 gl) {
        // Retried every frame until nativeGetLicenseKey returns a key; once the checker exists
        // this block is skipped.
        if (licenseChecker == null) {
			String licenseKey = nativeGetLicenseKey();
			if (licenseKey != null) {
                int licensePolicy = nativeGetLicensePolicy();
				i policy;
                // Policy value 0 selects an l built from the salt, the package name and the native
                // device id; any other value selects an m.
                if (licensePolicy == 0) {
                    // placeholder salt
                    byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                    policy = new l(this, new com.unity3d.player.a.a(salt, getPackageName(), nativeGetLicenseDeviceId()));
			    } else {
					policy = new m();
				}
				licenseChecker = new e(this, policy, licenseKey);
				
				final UnityPlayerActivity activity = this;
				// The first callback sets licenseValid and the second clears it; the error
				// callback only logs, so licenseValid keeps its previous value.
				licenseChecker.a(new f() {
					public void a() {
						activity.licenseValid = true;
					}
	    
					public void b() {
						activity.licenseValid = false;
					}
	    
					public void a(f.a errorCode) {
						Log.v("Unity", "Error while determining license validity : " + errorCode);
					}
				});
			}
        }
        // A false result means the engine wants to quit: the activity finishes, and quitRequested
        // makes onPause send nativeDone.
        boolean running = nativeRender();
        if (running == false) {
            quitRequested = true;
            Log.v("Unity", "time to quit..");
            finish();
        } else {
            frameCount += 1;
            // Startup runs on the second successful frame; the first one only clears
            // skipFirstFrame.
            if (!initialized) {
                if (skipFirstFrame) {
                    skipFirstFrame = false;
                } else {
                    Log.v("Unity", "initUnity");
                    Log.v("Unity", "glGetString (GL10.GL_VERSION)='" + gl.glGetString (GL10.GL_VERSION) + "'");
                    // Passes the APK path to the engine before unityAndroidInit runs.
                    nativeFile(getPackageCodePath());
                    File exSdCard = Environment.getExternalStorageDirectory();
                    File resFolder = new File(exSdCard, "/test-results/");
                    resFolder.mkdirs();
                    // The results folder is created on external storage first; mkdirs does nothing
                    // if it already exists.
                    unityAndroidInit ("/assets/bin/",
                                      getApplicationInfo().dataDir + "/lib",
                                      resFolder.getPath());
                    initialized = true;
                    // The surface size was stored by onSurfaceChanged before startup, so it is
                    // sent again here, followed by the first nativeResume.
                    nativeResize(surfaceWidth, surfaceHeight);
                    nativeResume();
                }
            }
        }
    }
    
    /**
     * Before startup every key is consumed and dropped; after it, volume keys and keys pressed
     * while the overlay is up go to the default handling, and the rest go to the engine on the GL
     * thread.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!initialized) {
            return true;
        }
        switch (keyCode) {
        // Volume keys always go to the default handling, so the system volume still works during
        // play.
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return super.onKeyDown(keyCode, event);
        default:
            break;
        }
        if (softInputShowing) {
            return super.onKeyDown(keyCode, event);
        }

        // The D-pad centre key is reported as button 0 of joystick 0 pressed (state 1) instead of
        // as a key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            final UnityPlayerActivity activity = this;
            surfaceView.queueEvent(new Runnable() {
                    public void run() {
                        activity.nativeJoyButtonState(0, 0, 1);
                    } 
                });
            return true;
        }

        // Looked up on the UI thread and captured as a final value for the GL runnable; unmapped
        // keys send 0.
        final int unityKeyCode = keyCodeMap[keyCode];
        final UnityPlayerActivity activity = this;
        surfaceView.queueEvent(new Runnable() {
                public void run() {
                    activity.nativeKeyDown(unityKeyCode);
                } 
            });
        return true;
    }

    /**
     * Mirrors onKeyDown; a key-up reports the D-pad centre key with state 0 and other keys through
     * nativeKeyUp.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!initialized) {
            return true;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return super.onKeyUp(keyCode, event);
        default:
            break;
        }
        if (softInputShowing) {
            // Back while the overlay is up closes it without sending the text and does not reach
            // the engine.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hideSoftInput(false); // do not send string
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            final UnityPlayerActivity activity = this;
            surfaceView.queueEvent(new Runnable() {
                    public void run() {
                        activity.nativeJoyButtonState(0, 0, 0);
                    } 
                });
            return true;
        }

        final int unityKeyCode = keyCodeMap[keyCode];
        final UnityPlayerActivity activity = this;
        surfaceView.queueEvent(new Runnable() {
                public void run() {
                    activity.nativeKeyUp(unityKeyCode);
                } 
            });
        return true;
    }

    @Override public void onLowMemory() {
        Log.v("Unity", "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Undoes what onResume set up: it closes the overlay, releases audio, queues nativePause or
     * nativeDone, pauses the surface, releases the wake lock and unregisters the sensors.
     */
    @Override protected void onPause() {
        super.onPause();

        Log.v("Unity", "onPause");
        // Nothing below exists when the libraries failed to load, since onCreate returned early.
        if (!librariesLoaded)
            return;

        if (softInputShowing) {
            hideSoftInput(false);
        }

        // The audio device is dropped here and a new one is created in onResume.
        if (audioDevice != null) {
            audioDevice.b();
            audioDevice = null;
        }

        // Engine pause or shutdown is queued only after startup; before that the engine has not
        // been resumed.
        if (initialized) {
            if (quitRequested) {
                final UnityPlayerActivity activity = this;
                surfaceView.queueEvent(new Runnable() {
                        public void run() {
                            activity.nativeDone();
                        } 
                    });
            } else {
                final UnityPlayerActivity activity = this;
                surfaceView.queueEvent(new Runnable() {
                        public void run() {
                            activity.nativePause();
                        } 
                    });
            }
        }
        // The native pause or done call is queued before the surface is paused.
        surfaceView.onPause();
        setWakeLock(false);
        sensorManager.unregisterListener(this);
    }

    @Override protected void onRestart() {
        Log.v("Unity", "onRestart");
        super.onRestart();
    }

    /**
     * Recreates audio, resumes the surface, registers both sensors, and after startup closes any
     * overlay and queues nativeResume.
     */
    @Override protected void onResume() {
        super.onResume();

        Log.v("Unity", "onResume");
        if (!librariesLoaded)
            return;

        // Compatible mode runs without audio, matching the warning shown in onCreate.
        if (!useFallbackLibs) { 
            audioDevice = new FMODAudioDevice();
            audioDevice.a();
        }

        surfaceView.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        // On the first launch initialized is still false, so the first nativeResume comes from
        // onDrawFrame instead.
        if (initialized) {
            hideSoftInput(false); // do not send string
            final UnityPlayerActivity activity = this;
            surfaceView.queueEvent(new Runnable() {
                    public void run() {
                        activity.nativeResume();
                    } 
                });
        }
        // Clearing the caches makes the device-id, model, network and language getters query
        // again, e.g. picking up a network change made while paused.
        deviceId = null;
        hardwareModel = null;
        networkInfo = null;
        systemLanguage = null;
    }
    
    /**
     * Stores the startup flag under "mInitialized" before the framework saves the rest of the
     * state.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        Log.v("Unity", "onSaveInstanceState");
        outState.putBoolean("mInitialized", this.initialized);
        super.onSaveInstanceState(outState);
    } 

    @Override protected void onStart() {
        Log.v("Unity", "onStart");
        super.onStart();
    }

    @Override protected void onStop() {
        Log.v("Unity", "onStop");
        super.onStop();
    }

    /**
     * Tells the license checker to shut down, then ends the whole process, so the native engine
     * and the static fields start fresh on the next launch.
     */
    @Override protected void onDestroy() {
        Log.v("Unity", "onDestroy");
        super.onDestroy();
        if (licenseChecker != null) {
            licenseChecker.a();
        }
        licenseChecker = null;
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override public void onBackPressed() {
        Log.v("Unity", "onBackPressed");
        super.onBackPressed();
    }

    @Override public boolean onSearchRequested() {
        Log.v("Unity", "onSearchRequested");
        return super.onSearchRequested();
    }

	/**
	 * Ignores readings before startup; accelerometer events are forwarded at once, and after
	 * either sensor type the combined rotation is turned into an orientation code.
	 */
	public void onSensorChanged(SensorEvent event) {
        if (!initialized) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerValues = event.values.clone();
                // Dividing by minus standard gravity gives g units with the sign flipped: a phone
                // lying face up reads about +9.81 on z, sent as about -1.0.
                accelerationX = event.values[0] / -SensorManager.GRAVITY_EARTH;
                accelerationY = event.values[1] / -SensorManager.GRAVITY_EARTH;
                accelerationZ = event.values[2] / -SensorManager.GRAVITY_EARTH;
                sensorTimestamp = event.timestamp;
                
                // The values are read from the fields when the runnable runs, not copied into it.
                surfaceView.queueEvent(accelerometerRunnable);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetometerValues = event.values.clone();
                break;
            default:
                return;
        }

        // Needs both stored vectors; getRotationMatrix returns false on failure, such as free
        // fall, and then no orientation is sent for this event.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) {
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientationAngles);

            float yaw = (float)Math.toDegrees(orientationAngles[0]);
            float pitch = (float)Math.toDegrees(orientationAngles[1]);
            float roll = (float)Math.toDegrees(orientationAngles[2]);

            // Pitch is tested before roll, each within 3 degrees: pitch near 90 gives 5 and near
            // -90 gives 6; otherwise roll near 0, -180, -90 and 90 gives 1, 2, 3 and 4. For
            // example pitch 10 and roll -88 gives 3, and a roll of +179 is not within 3 of -180,
            // so it gives 0.
            if (Math.abs(pitch - 90.0f) <= 3.0f) {
                deviceOrientation = 5;
            } else if (Math.abs(pitch - -90.0f) <= 3.0f) {
                deviceOrientation = 6;
            } else if (Math.abs(roll - 0.0f) <= 3.0f) {
                deviceOrientation = 1;
            } else if (Math.abs(roll - -180.0f) <= 3.0f) {
                deviceOrientation = 2;
            } else if (Math.abs(roll - -90.0f) <= 3.0f) {
                deviceOrientation = 3;
            } else if (Math.abs(roll - 90.0f) <= 3.0f) {
                deviceOrientation = 4;
            } else {
                deviceOrientation = 0;
            }

            // A code is queued after every successful rotation matrix, even when it has not
            // changed.
            surfaceView.queueEvent(orientationRunnable);
        }
	}

	public void onAccuracyChanged(Sensor s, int accuracy) {
	}

	/**
	 * Called on the GL thread whenever a new GL surface is created, so the engine can rebuild its
	 * graphics state after the context is lost.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("Unity", "onSurfaceCreated");
        nativeRecreateGfxState();
    }

    /**
     * The size is stored so onDrawFrame can send it again once startup completes; the call here
     * also reaches the engine before startup.
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        Log.v("Unity", "onSurfaceChanged " + w + "x" + h);
        surfaceWidth = w;
        surfaceHeight = h;
        nativeResize(w, h);
    }
    
    // maps MotionEvent actions to the engine's touch states
    private static final int[] eventTypeMap;

    static {
        // Indexed by the masked action code: DOWN and POINTER_DOWN (0, 5) give 0, UP and
        // POINTER_UP (1, 6) give 3, MOVE (2) gives 1, CANCEL and OUTSIDE (3, 4) give 4, and action
        // 7 gives -1.
        eventTypeMap = new int[] { 0, 3, 1, 4, 4, 0, 3, -1 };
    }

    /**
     * Sends one native touch for each historical sample and one for the current position of every
     * pointer, each on the GL thread; touches are dropped before startup or while the overlay is
     * up.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!initialized) {
            return true;
        }

        if (softInputShowing) {
            return true;
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();
        // Index of the pointer the action applies to; it is 0 for plain DOWN, UP and MOVE.
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        for (int i = 0; i < pointerCount; i++) {
            int historySize = event.getHistorySize();
            // Batched intermediate positions are sent first as moves, so the engine sees them in
            // order before the current position.
            for (int h = 0; h < historySize; h++) {
                final int pointerId = event.getPointerId(i);
				final float x = event.getHistoricalX(i, h);
				final float y = event.getHistoricalY(i, h);
				final int state = eventTypeMap[MotionEvent.ACTION_MOVE];
				// Historical samples carry the event's own time, not their sample time.
				final long time = event.getEventTime();
				final UnityPlayerActivity activity = this;
				surfaceView.queueEvent(new Runnable() {
						public void run() {
							activity.nativeTouch(pointerId, x, y, state, time);
						} 
					});
            }
            int touchAction = action;
            // Only the acting pointer gets the real action; e.g. when the second of two fingers
            // lifts, pointer 0 is sent as a move (1) and pointer 1 as an up (3).
            if (i != actionIndex) {
                touchAction = MotionEvent.ACTION_MOVE;
            }
            final int pointerId = event.getPointerId(i);
            final float x = event.getX(i);
            final float y = event.getY(i);
            final int state = eventTypeMap[touchAction];
            final long time = event.getEventTime();
            final UnityPlayerActivity activity = this;
            surfaceView.queueEvent(new Runnable() {
                    public void run() {
                        activity.nativeTouch(pointerId, x, y, state, time);
                    } 
                });
        }
        return true;
    }

    protected int getCPUCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    protected String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    protected String getAndroidID() {
        return android.os.Build.ID;
    }

    protected String getCPUType() {
        return cpuInfo.getCpuType();
    }

    protected int getTotalMemory() {
        return cpuInfo.getTotalMemory();
    }

    protected long getUptimeMillis() {
    	return SystemClock.uptimeMillis();
    }

    /**
     * Built once as manufacturer plus model and kept until onResume clears it.
     */
    protected String getHardwareModel() {
        if (hardwareModel == null) {
		    hardwareModel = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return hardwareModel;
    }

    /**
     * Tries the telephony device id first; a null or empty id, or an exception such as a missing
     * permission, falls back to the Settings.Secure ANDROID_ID.
     */
    protected String getDeviceUniqueIdentifier() {
        try {
            if (deviceId == null)
                deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            if (deviceId != null && deviceId.length() != 0)
                return deviceId;
        } catch (Exception e) {
            Log.v("Unity", "android.permission.READ_PHONE_STATE not available?");            
        }
        
        // fall back to Android Settings.Secure.ANDROID_ID
        return Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports the license result; it stays false until an allow callback from the checker set up
     * in onDrawFrame arrives.
     */
    protected boolean showBuildSetup() {
        return licenseValid;
    }

    /**
     * Returns 0 when there is no active network, it is not connected or the query throws;
     * otherwise the network type plus one, e.g. TYPE_MOBILE (0) gives 1 and TYPE_WIFI (1) gives 2.
     */
    protected int getInternetReachability() {
        int code = 0;
        try {
            if (networkInfo == null)
                networkInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if (networkInfo == null)
                return code;

            if (!networkInfo.isConnected())
                return code;

            // The network info is cached, so a later change is seen only after onResume clears the
            // cache.
            code = networkInfo.getType() + 1;
        } catch (Exception e) {
            code = 0;
            Log.v("Unity", "android.permission.ACCESS_NETWORK_STATE not available?");            
        }

        return code;
    }

    /**
     * Three-letter ISO language code of the default locale, e.g. "eng", cached until onResume.
     */
    protected String getSystemLanguage() {
        if (systemLanguage == null) {
            systemLanguage = Locale.getDefault().getISO3Language();
        }
        return systemLanguage;
    }

    /**
     * A new orientation is requested only when it differs from the current one.
     */
    protected void setOrientation(int orientation) {
        if (orientation != getRequestedOrientation()) {
            setRequestedOrientation(orientation);
        }
    }

    /**
     * Compares against isHeld so acquire and release are only called when the state changes,
     * keeping the two balanced.
     */
    protected void setWakeLock(boolean enabled) {
        if (enabled != hasWakeLock()) {
            if (enabled == true) {
                wakeLock.acquire();
            } else if (enabled == false) {
                wakeLock.release();
            }
        }
    }

    protected boolean hasWakeLock() {
        return wakeLock.isHeld();
    }

    /**
     * A duration of 0 cancels any ongoing vibration; the service is looked up on the first call
     * and kept.
     */
    protected  void vibrate(int milliseconds) {
        if (vibrator == null) {
            vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        }
        try {
            if (milliseconds == 0) {
                vibrator.cancel();
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception e) {
            Log.v("Unity", "android.permission.VIBRATE not available?");
            return;
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; a relative URI with no scheme is treated as a
     * local file path with a MIME type taken from its extension, e.g. "docs/readme.txt" gives
     * "text/plain".
     */
    protected void openURL(final String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
		i.setData(uri);
        // setDataAndType replaces the data set above with a file URI.
        if (uri.isRelative()) {
            i.setDataAndType(Uri.fromFile(new File(url)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
        }
        startActivity(i);
    }

    /**
     * Packs the playback settings into extras for UnityVideoPlayerActivity, then starts it from
     * the GL thread's queue.
     */
    protected void showVideoPlayer(final String path, final int bgColor, final int controlMode, final int scalingMode, final boolean isURL) {
        final Intent intent = new Intent(this, UnityVideoPlayerActivity.class);

        intent.putExtra("fileName", path);
        intent.putExtra("backgroundColor", bgColor);
        intent.putExtra("controlMode", controlMode);
        intent.putExtra("scalingMode", scalingMode);
        intent.putExtra("isURL", isURL);
        
        // Passes the current requested orientation so the player can use the same one.
        intent.putExtra("screenOrientation", getRequestedOrientation());

        final UnityPlayerActivity activity = this;
        surfaceView.queueEvent(new Runnable() {
                public void run() {
                    activity.startActivity(intent);
                } 
            });
    }
    
    /**
     * Returns false instead of throwing when the library cannot be loaded.
     */
    protected boolean loadLibrary(String path) {
        try {
            System.loadLibrary(path);
        } catch(UnsatisfiedLinkError e) {
            Log.v("Unity", "Unable to find " + path);
           return false;
        } catch(Exception e) {
            Log.v("Unity", "Unknown error " + e);
           return false;
        }
        return true;
    }
	
	/**
	 * Reused buffers for the rotation math in onSensorChanged, so no arrays are allocated per
	 * sensor event.
	 */
	private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
	private float[] remappedMatrix = new float[9];

    /**
     * Reads deviceOrientation when it runs on the GL thread, so a pending run sends the newest
     * code.
     */
    private Runnable orientationRunnable = new Runnable() {
        public void run() {
            nativeDeviceOrientation(deviceOrientation);
        } 
    };
}
