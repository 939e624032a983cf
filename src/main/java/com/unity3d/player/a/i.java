package com.unity3d.player.a;

import java.util.Map;

/** A licence policy: takes the licensing service's answer and says whether access is allowed. */
public interface i {
    /**
     * These values are apart from the service's response codes; e translates the codes into them.
     */
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0561;
    /** The service could not be asked or could not answer; the policy decides from its limits. */
    int RETRY = 0x0123;

    /** Takes an answer (LICENSED, NOT_LICENSED or RETRY) with the extras of its signed data. */
    void a(int response, Map<String, String> extras);

    /** Whether access is allowed. */
    boolean a();
}
