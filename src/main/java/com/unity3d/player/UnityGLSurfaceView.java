package com.unity3d.player;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The game's GL view. */
class UnityGLSurfaceView extends GLSurfaceView {
    /** @param gles2 true asks for an OpenGL ES 2 context */
    UnityGLSurfaceView(Context context, boolean gles2) {
        super(context);
        // Without the flag the view keeps GLSurfaceView's default client version, ES 1.
        if (gles2) {
            setEGLContextClientVersion(2);
        }
    }
}
