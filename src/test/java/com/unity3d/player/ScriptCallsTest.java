package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.example.ScriptBridge.JavaClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's script calls on JavaClass reach OpenFeint. OpenFeint keeps its state
 * for the whole run, so the tests run in name order and the first runs before the game starts it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptCallsTest {
    /**
     * Sorts first by name ("b" comes before "d", "s" and "u"), so it runs while nothing has
     * initialised OpenFeint yet.
     */
    @Test
    public void beforeTheStartASubmitFails() {
        JavaClass.OpenFeintSubmitScore(10);
        JavaClass.OpenFeintSubmitAchievement(1);
        assertEquals(Arrays.asList("OpenFeintSubmitScore(10) called!", "Leaderboard submit score: fail.",
                "Achievement submit: fail."), messages("JavaClass"));
    }

    @Test
    public void dashboardOpens() {
        Game.start();
        JavaClass.OpenFeintOpenDashboard();
        assertEquals(Arrays.asList("initialized for Cows Don't Fly",
                "dashboard opened for Cows Don't Fly: best scores {}, unlocked achievements []"), messages("OpenFeint"));
    }

    @Test
    public void scoreKeepsTheBestOfTheLeaderboard() {
        Game.start();
        JavaClass.OpenFeintSubmitScore(500);
        // 300 after 500 is logged as not above 500, so the best score stays 500.
        JavaClass.OpenFeintSubmitScore(300);
        assertEquals(Arrays.asList("initialized for Cows Don't Fly", "score 500 on leaderboard 539724: new high score",
                "score 300 on leaderboard 539724: not above 500"), messages("OpenFeint"));
    }

    @Test
    public void unlockIsNewOnlyOnce() {
        Game.start();
        JavaClass.OpenFeintSubmitAchievement(7);
        // The second unlock of achievement 7 is logged as already unlocked.
        JavaClass.OpenFeintSubmitAchievement(7);
        assertEquals(Arrays.asList("initialized for Cows Don't Fly", "achievement 7 unlocked", "achievement 7 was already unlocked"),
                messages("OpenFeint"));
    }

    /**
     * Returns the message of each log item under the tag, in logging order.
     */
    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
