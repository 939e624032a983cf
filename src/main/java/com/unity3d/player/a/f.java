package com.unity3d.player.a;

/** The licence check's callback. */
public interface f {
    /** The application errors that the checker reports. */
    enum a {
        /** The answer names another package. */
        INVALID_PACKAGE_NAME,
        /** The answer names another uid. */
        NON_MATCHING_UID,
        /** The store does not manage this app. */
        NOT_MARKET_MANAGED
    }

    /** The licence allows access. */
    void a();

    /** The licence does not allow access. */
    void b();

    /** The check failed with an application error. */
    void a(a errorCode);
}
