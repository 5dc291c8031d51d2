// Plain stand-in for libVLC's Android layer (the real one drives a native engine that can't run
// here): only what the add-on calls.
package com.fenbemex.libs.libvlc.interfaces;

/**
 * An event with libVLC's type number and its raw arguments.
 */
public abstract class AbstractVLCEvent {

    public final int type;
    public final long arg1;
    public final long arg2;
    public final float argf1;
    public final String args1;

    protected AbstractVLCEvent(int type, long arg1, long arg2, float argf1, String args1) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.argf1 = argf1;
        this.args1 = args1;
    }
}
