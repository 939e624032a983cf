/*
 * Records unlocks in OpenFeint's shared set, failing the callback until settings exist.
 */
package com.openfeint.api.resource;

import android.util.Log;

import com.openfeint.api.OpenFeint;

/** Stand-in for the OpenFeint SDK's achievement: kept as unlocked. */
public class Achievement {
    public interface UnlockCB {
        void onSuccess(boolean newUnlock);

        void onFailure(String exceptionMessage);
    }

    public final String resourceID;

    public Achievement(String resourceID) {
        this.resourceID = resourceID;
    }

    public void unlock(UnlockCB cb) {
        if (OpenFeint.settings() == null) {
            Log.i(OpenFeint.TAG, "achievement " + resourceID + " refused: OpenFeint is not initialized");
            cb.onFailure("OpenFeint is not initialized");
            return;
        }
        boolean newUnlock = OpenFeint.unlockedAchievements.add(resourceID);
        Log.i(OpenFeint.TAG, "achievement " + resourceID + (newUnlock ? " unlocked" : " was already unlocked"));
        cb.onSuccess(newUnlock);
    }
}
