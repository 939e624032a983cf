/*
 * Keeps each leaderboard's best score in OpenFeint's shared map, replacing it only when strictly
 * beaten; fails before initialization.
 */
package com.openfeint.api.resource;

import android.util.Log;

import com.openfeint.api.OpenFeint;

/** Stand-in for the OpenFeint SDK's score: kept as the best of its leaderboard when it beats it. */
public class Score {
    public interface SubmitToCB {
        void onSuccess(boolean newHighScore);

        void onFailure(String exceptionMessage);
    }

    public final long score;

    public Score(long score) {
        this.score = score;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        if (OpenFeint.settings() == null) {
            Log.i(OpenFeint.TAG, "score " + score + " refused: OpenFeint is not initialized");
            cb.onFailure("OpenFeint is not initialized");
            return;
        }
        Long best = OpenFeint.bestScores.get(leaderboard.resourceID);
        boolean newHighScore = best == null || score > best;
        if (newHighScore) {
            OpenFeint.bestScores.put(leaderboard.resourceID, score);
        }
        Log.i(OpenFeint.TAG, "score " + score + " on leaderboard " + leaderboard.resourceID
                + (newHighScore ? ": new high score" : ": not above " + best));
        cb.onSuccess(newHighScore);
    }
}
