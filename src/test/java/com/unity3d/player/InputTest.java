/*
 * Checks which input events the game passes to the engine and in what form, using the engine log.
 * Each test starts the game, usually initialises the engine, takes Game.mark, acts, settles, and
 * compares Game.engineCalls(mark) with the expected calls, so only lines written after the mark
 * count. Settle has to come before the read, because the game hands the events to the GL thread.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.SensorManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.openfeint.api.R;

import java.util.Arrays;
import java.util.List;

import org.example.ScriptBridge.JavaClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys, touch, sensors and the on-screen text input. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * The same R press before initEngine must leave no engine call at all.
     */
    @Test
    public void keysReachTheEngineOnceItIsInitialised() {
        JavaClass game = Game.start().get();
        long mark = Game.mark();
        press(game, KeyEvent.KEYCODE_R);
        Game.settle(game);
        assertEquals(Arrays.asList(), Game.engineCalls(mark));

        Game.initEngine(game);
        mark = Game.mark();
        press(game, KeyEvent.KEYCODE_R);
        // DPAD_CENTER is expected as joystick button 0 going to state 1 and back to 0, and the
        // highest key code as key 0.
        press(game, KeyEvent.KEYCODE_DPAD_CENTER);
        press(game, KeyEvent.getMaxKeyCode());
        // Volume up is expected to go unhandled: onKeyDown returns false and nothing reaches the
        // engine.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        Game.settle(game);
        // R arrives as 114, once down and once up.
        assertEquals(Arrays.asList("nativeKeyDown 114", "nativeKeyUp 114", "nativeJoyButtonState 0 0 1",
                "nativeJoyButtonState 0 0 0", "nativeKeyDown 0", "nativeKeyUp 0"), Game.engineCalls(mark));
    }

    @Test
    public void touchesReachTheEngineHistoryFirstAndNotUnderTheTextInput() {
        JavaClass game = Game.start().get();
        Game.initEngine(game);
        long mark = Game.mark();
        // A MOVE whose batch adds a later sample at time 20: the older point (5,6) must reach the
        // engine before the current (7,8), and both carry the event's time of 20.
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 6, 0);
        move.addBatch(20, 7, 8, 1, 1, 0);
        game.dispatchTouchEvent(move);
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] where = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        pointers[0].id = 0;
        pointers[1].id = 1;
        where[1].x = 50;
        where[1].y = 60;
        // Pointer index 1 is shifted into the action, so pointer 1 at (50,60) is the one going
        // down. Pointer 0 stays at default coordinates and arrives as 0.0 0.0 with fourth field 1,
        // while pointer 1 has 0 there.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, where, 0, 0, 1, 1, 0, 0, 0, 0));
        Game.settle(game);
        assertEquals(Arrays.asList("nativeTouch 0 5.0 6.0 1 20", "nativeTouch 0 7.0 8.0 1 20",
                "nativeTouch 0 0.0 0.0 1 30", "nativeTouch 1 50.0 60.0 0 30"), Game.engineCalls(mark));

        // While the text input is shown, touches are expected to stop short of the engine, so the
        // down at time 40 gives no call.
        game.showSoftInput("", 0, false, false, false, false, "");
        mark = Game.mark();
        game.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_DOWN, 5, 6, 0));
        Game.settle(game);
        assertEquals(Arrays.asList(), Game.engineCalls(mark));
    }

    @Test
    public void sensorsGiveAccelerationInGAndTheOrientation() {
        JavaClass game = Game.start().get();
        Game.initEngine(game);
        long mark = Game.mark();
        // Lying face up, then standing upright.
        Game.sense(game, 0, 0, SensorManager.GRAVITY_EARTH);
        Game.settle(game);
        List<String> flat = Game.engineCalls(mark);
        // Only the prefix is compared, so the fields after the three acceleration values are not
        // pinned.
        assertTrue(flat.get(0).startsWith("nativeSensor -0.000 -0.000 -1.000 "));
        mark = Game.mark();
        Game.sense(game, 0, SensorManager.GRAVITY_EARTH, 0);
        Game.settle(game);
        List<String> upright = Game.engineCalls(mark);
        assertTrue(upright.get(0).startsWith("nativeSensor -0.000 -1.000 -0.000 "));
        // The last call of each batch is the orientation: 5 lying face up, 1 upright.
        assertEquals("nativeDeviceOrientation 5", flat.get(flat.size() - 1));
        assertEquals("nativeDeviceOrientation 1", upright.get(upright.size() - 1));
    }

    @Test
    public void textInputSendsTheTrimmedTextOnOkOrDoneAndNothingOnBack() {
        JavaClass game = Game.start().get();
        Game.initEngine(game);
        int[] inputTypes = { InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS };
        // The second argument of showSoftInput indexes inputTypes; the input is reopened for each
        // index 0 to 7 and must carry the matching type.
        for (int type = 0; type < inputTypes.length; type++) {
            game.showSoftInput("Daisy", type, false, false, false, true, "Your name");
            assertEquals(inputTypes[type], input(game).getInputType());
        }
        assertEquals("Daisy", input(game).getText().toString());
        assertEquals("Your name", input(game).getHint().toString());

        // Padding on both sides shows the trimming: "  Clover  " must arrive as "Clover".
        input(game).setText("  Clover  ");
        long mark = Game.mark();
        // Clicking the view under R.integer.splash_mode is the OK path; the engine gets the string
        // and then the close.
        game.findViewById(com.kiork.cowsdontfly.R.integer.splash_mode).performClick();
        Game.settle(game);
        assertEquals(Arrays.asList("nativeSetInputString \"Clover\"", "nativeSoftInputClosed"), Game.engineCalls(mark));
        // Once closed, the text field is gone from the view tree.
        assertNull(game.findViewById(R.menu.of_dashboard));

        game.showSoftInput("Bess ", 0, false, false, false, false, "");
        mark = Game.mark();
        // DONE from the keyboard has the same effect as OK; the trailing space of "Bess " is
        // trimmed.
        input(game).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Game.settle(game);
        assertEquals(Arrays.asList("nativeSetInputString \"Bess\"", "nativeSoftInputClosed"), Game.engineCalls(mark));

        game.showSoftInput("Buttercup", 0, false, false, false, false, "");
        mark = Game.mark();
        // Back closes the input without sending the text, so only the close call is expected.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Game.settle(game);
        assertEquals(Arrays.asList("nativeSoftInputClosed"), Game.engineCalls(mark));
    }

    /**
     * Looked up anew on each call, since closing removes the field and a kept reference could
     * point at a view that is no longer shown.
     */
    private static EditText input(JavaClass game) {
        return game.findViewById(R.menu.of_dashboard);
    }

    private static void press(JavaClass game, int keyCode) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
