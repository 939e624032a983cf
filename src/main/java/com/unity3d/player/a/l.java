package com.unity3d.player.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * The policy that keeps the server's answer, its validity and its retry limits (the answer's
 * extras VT, GT and GR) in the app's preferences, each value stored through the obfuscator, so
 * that a later start decides from them.
 */
public class l implements i {
    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    private final SharedPreferences preferences;
    private final a obfuscator;
    // Until the service has answered, nothing is allowed.
    private long lastResponse;
    private long validityTimestamp;
    private long retryUntil;
    private long maxRetries;
    private long retryCount;

    public l(Context context, a obfuscator) {
        // MODE_PRIVATE keeps the file to this app.
        this.preferences = context.getSharedPreferences("com.unity3d.player.a.l", Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        // With nothing stored, or nothing that reads back, the last answer counts as NOT_LICENSED,
        // so access is refused.
        lastResponse = load("lastResponse", NOT_LICENSED);
        validityTimestamp = load("validityTimestamp", 0);
        retryUntil = load("retryUntil", 0);
        maxRetries = load("maxRetries", 0);
        retryCount = load("retryCount", 0);
    }

    public void a(int response, Map<String, String> extras) {
        // The counter grows on each RETRY and goes back to 0 on any other answer.
        retryCount = response == RETRY ? retryCount + 1 : 0;
        if (response == LICENSED) {
            // A licensed answer without a validity holds for a minute.
            validityTimestamp = number(extras.get("VT"), System.currentTimeMillis() + MILLIS_PER_MINUTE);
            // Without GT and GR, the first RETRY already gives a count of 1 > 0, so it is refused.
            retryUntil = number(extras.get("GT"), 0);
            maxRetries = number(extras.get("GR"), 0);
        } else if (response == NOT_LICENSED) {
            validityTimestamp = 0;
            retryUntil = 0;
            maxRetries = 0;
        }
        // A RETRY keeps the validity and limits of the last licensed answer and replaces only the
        // last answer.
        lastResponse = response;
        SharedPreferences.Editor editor = preferences.edit();
        save(editor, "lastResponse", lastResponse);
        save(editor, "validityTimestamp", validityTimestamp);
        save(editor, "retryUntil", retryUntil);
        save(editor, "maxRetries", maxRetries);
        save(editor, "retryCount", retryCount);
        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    public boolean a() {
        long now = System.currentTimeMillis();
        if (lastResponse == LICENSED) {
            return now <= validityTimestamp;
        }
        if (lastResponse == RETRY) {
            // With GR=10, retries 1 to 10 are allowed and the 11th is refused, unless it comes
            // before GT.
            return now <= retryUntil || retryCount <= maxRetries;
        }
        return false;
    }

    private void save(SharedPreferences.Editor editor, String key, long value) {
        editor.putString(key, obfuscator.a(Long.toString(value), key));
    }

    /** The stored value, or the default when none is stored or it does not read back. */
    private long load(String key, long defaultValue) {
        String stored = preferences.getString(key, null);
        try {
            // Values stored on another device or with another salt fall back to the defaults.
            return number(stored == null ? null : obfuscator.b(stored, key), defaultValue);
        } catch (GeneralSecurityException e) {
            return defaultValue;
        }
    }

    private static long number(String text, long defaultValue) {
        try {
            return text == null ? defaultValue : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
