package com.openfeint.api.resource;

/** Stand-in for the OpenFeint SDK's leaderboard: its id. */
public class Leaderboard {
    public final String resourceID;

    public Leaderboard(String resourceID) {
        this.resourceID = resourceID;
    }
}
