/*
 * Runs the licence classes directly on Robolectric's application context and expects each case to
 * end in something other than "allowed". The callback records every result in answers, in arrival
 * order. Two tests also read the LicenseChecker log and the stored preferences, and one reads a
 * value back under two device ids.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules that the licence check rests on. None of them lets the check pass. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {
    private static final String PACKAGE = "com.kiork.cowsdontfly";
    private static final byte[] SALT = new byte[20];
    private static final Map<String, String> NO_EXTRAS = Collections.emptyMap();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();
    /**
     * a() records "allowed", b() records "not allowed", and a(code) records the code's enum name,
     * so one list holds the outcomes in order.
     */
    private final f callback = new f() {
        public void a() {
            answers.add("allowed");
        }

        public void b() {
            answers.add("not allowed");
        }

        public void a(f.a errorCode) {
            answers.add(errorCode.name());
        }
    };

    @Test
    public void answersThatDoNotMatchTheCheckAreRefused() {
        // Each checker.a(callback) is paired with one verify: a correct nonce and package with a
        // non-signature, a nonce off by one, another package, and finally code 0x102 with no data
        // or signature.
        e checker = new e(context, new m(), System.getenv("LICENSE_KEY"));
        checker.a(callback);
        checker.verify(0, "0|" + checker.nonce + "|" + PACKAGE + "|1|user|1", "bm90IGEgc2lnbmF0dXJl");
        checker.a(callback);
        checker.verify(0, "0|" + (checker.nonce + 1) + "|" + PACKAGE + "|1|user|1", "bm90IGEgc2lnbmF0dXJl");
        checker.a(callback);
        checker.verify(0, "0|" + checker.nonce + "|com.example.other|1|user|1", "bm90IGEgc2lnbmF0dXJl");
        checker.a(callback);
        checker.verify(0x102, null, null);
        // The last case is expected to arrive as the error INVALID_PACKAGE_NAME, not as a plain
        // refusal.
        assertEquals(Arrays.asList("not allowed", "not allowed", "not allowed", "INVALID_PACKAGE_NAME"), answers);
        List<String> reasons = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LicenseChecker")) {
            reasons.add(item.msg);
        }
        // One logged reason per refused answer, in the same order as the three verify calls above.
        assertEquals(Arrays.asList("The signature does not match", "The nonce does not match", "The package does not match"), reasons);
    }

    @Test
    public void policiesRefuseWhatTheirRulesDoNotAllow() {
        a obfuscator = new a(SALT, PACKAGE, "device");
        l serverManaged = new l(context, obfuscator);
        // serverManaged returns false before any response has been recorded.
        assertFalse(serverManaged.a());
        Map<String, String> oneRetry = new HashMap<String, String>();
        oneRetry.put("VT", "0");
        oneRetry.put("GR", "1");
        // With the extras in oneRetry, a LICENSED answer followed by two RETRY answers must still
        // leave a() false.
        serverManaged.a(i.LICENSED, oneRetry);
        serverManaged.a(i.RETRY, NO_EXTRAS);
        serverManaged.a(i.RETRY, NO_EXTRAS);
        assertFalse(serverManaged.a());
        SharedPreferences stored = context.getSharedPreferences("com.unity3d.player.a.l", Context.MODE_PRIVATE);
        // No stored preference value may be a bare integer, so each one must have been written in
        // an encoded form.
        for (Object value : stored.getAll().values()) {
            assertFalse(value + " is stored plain", ((String) value).matches("-?[0-9]+"));
        }

        // strict stays false after both RETRY and NOT_LICENSED.
        m strict = new m();
        strict.a(i.RETRY, NO_EXTRAS);
        assertFalse(strict.a());
        strict.a(i.NOT_LICENSED, NO_EXTRAS);
        assertFalse(strict.a());
    }

    @Test
    public void obfuscatorDoesNotReadBackAValueStoredForAnotherDevice() throws GeneralSecurityException {
        // A value stored under device-1 must read back unchanged under device-1. Reading it under
        // device-2 must throw GeneralSecurityException, and the empty catch is the passing path.
        String stored = new a(SALT, PACKAGE, "device-1").a("1234", "retryCount");
        assertEquals("1234", new a(SALT, PACKAGE, "device-1").b(stored, "retryCount"));
        try {
            new a(SALT, PACKAGE, "device-2").b(stored, "retryCount");
            fail("read back for another device");
        } catch (GeneralSecurityException expected) {
        }
    }
}
