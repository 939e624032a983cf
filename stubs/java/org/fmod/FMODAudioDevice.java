package org.fmod;

import android.util.Log;

/** Stand-in for FMOD's audio device, not FMOD itself: a() starts it and b() stops it, each logged. */
public class FMODAudioDevice {
    public void a() {
        Log.i("FMODAudioDevice", "audio device started");
    }

    public void b() {
        Log.i("FMODAudioDevice", "audio device stopped");
    }
}
