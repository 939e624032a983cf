package com.openfeint.api;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the OpenFeint SDK (a sign-in, leaderboard and achievement service), not the SDK:
 * only what the game calls, kept in memory and logged under the tag "OpenFeint".
 */
public class OpenFeint {
    public static final String TAG = "OpenFeint";
    /** The best score of each leaderboard, by its id. */
    public static final Map<String, Long> bestScores = new TreeMap<String, Long>();
    /** The ids of the unlocked achievements. */
    public static final Set<String> unlockedAchievements = new TreeSet<String>();
    private static OpenFeintSettings settings;

    public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
        OpenFeint.settings = settings;
        Log.i(TAG, "initialized for " + settings.name);
    }

    /** The settings of initialize, or null before it. */
    public static OpenFeintSettings settings() {
        return settings;
    }
}
