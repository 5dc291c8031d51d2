package app.vlc;

import android.util.Log;

import reflect.Reflection;

import com.fenbemex.addon.codecs.Commands;

public final class BufferingDispatcher {

    /**
     * Only 701 (start) and 702 (end) are handled; other codes do nothing. Reflection failures are
     * logged, so event handling carries on.
     */
    public static void dispatchBuffering(int event) {
        switch (event) {
            // buffering end
            case 702:
                if (Commands.videoSurface != null)
                    try {
                        Reflection.invoke(Commands.videoSurface, "onBufferingEnd", null, null);
                    } catch (Throwable t) {
                        Log.e("PLAY", "" + t.getMessage());
                    }
                break;

            // buffering start
            case 701:
                if (Commands.videoSurface != null)
                    try {
                        Reflection.invoke(Commands.videoSurface, "onBufferingStart", null, null);
                    } catch (Throwable t) {
                        Log.e("PLAY", "" + t.getMessage());
                    }
                break;
        }
    }
}
