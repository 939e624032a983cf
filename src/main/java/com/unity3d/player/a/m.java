package com.unity3d.player.a;

import java.util.Map;

/** The strict policy: allows only while the last answer was licensed, and keeps nothing. */
public class m implements i {
    /**
     * RETRY is never allowed here, so nothing is allowed before the first licensed answer.
     */
    private int lastResponse = RETRY;

    public void a(int response, Map<String, String> extras) {
        lastResponse = response;
    }

    public boolean a() {
        return lastResponse == LICENSED;
    }
}
