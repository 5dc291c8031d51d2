// Plain stand-in for libVLC's Android layer (the real one drives a native engine that can't run
// here): only what the add-on calls.
package com.fenbemex.libs.libvlc.interfaces;

public interface IMedia {

    interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }
}
