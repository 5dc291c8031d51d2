// Plain stand-in for libVLC's Android layer (the real one drives a native engine that can't run
// here): only what the add-on calls.
package com.fenbemex.libs.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Keeps the options it is created with, as given.
 */
public class LibVLC {

    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }

    public void release() {
        // no engine to release
    }
}
