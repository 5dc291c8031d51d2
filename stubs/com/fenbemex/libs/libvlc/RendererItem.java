// Plain stand-in for libVLC's Android layer (the real one drives a native engine that can't run
// here): only what the add-on calls.
package com.fenbemex.libs.libvlc;

/**
 * A plain item with a name.
 */
public class RendererItem {

    public final String name;

    public RendererItem(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
