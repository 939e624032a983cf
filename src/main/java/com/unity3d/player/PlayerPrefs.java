package com.unity3d.player;

import android.content.SharedPreferences;

/** Keeps the activity's preferences for the engine. */
public class PlayerPrefs {
    static SharedPreferences preferences;

    public PlayerPrefs(SharedPreferences preferences) {
        // The field is static, so every new instance replaces the preferences for all users of the
        // class.
        PlayerPrefs.preferences = preferences;
    }
}
