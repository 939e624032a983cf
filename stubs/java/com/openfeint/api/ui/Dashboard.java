package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;

/** Stand-in for the OpenFeint SDK's dashboard: logs what it would show. */
public class Dashboard {
    public static void open() {
        if (OpenFeint.settings() == null) {
            Log.i(OpenFeint.TAG, "dashboard not opened: OpenFeint is not initialized");
            return;
        }
        Log.i(OpenFeint.TAG, "dashboard opened for " + OpenFeint.settings().name + ": best scores "
                + OpenFeint.bestScores + ", unlocked achievements " + OpenFeint.unlockedAchievements);
    }
}
