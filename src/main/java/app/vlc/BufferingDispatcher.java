/*
 * Turns MediaPlayer buffering info codes into reflective calls on Commands.videoSurface, either
 * onBufferingStart or onBufferingEnd, made with null argument types and values. Nothing is called
 * while videoSurface is null. PlayerEventListener passes only the two buffering codes.
 */
package app.vlc;

import android.media.MediaPlayer;
import android.util.Log;

import reflect.Reflection;

import com.fenbemex.addon.codecs.Commands;

public final class BufferingDispatcher {

    /**
     * Only MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END are handled; other codes do
     * nothing. Reflection failures are logged, so event handling carries on.
     */
    public static void dispatchBuffering(int event) {
        switch (event) {
            // buffering end
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // The call is skipped while no surface is registered, so buffering changes seen
                // before then are dropped rather than queued.
                if (Commands.videoSurface != null)
                    try {
                        Reflection.invoke(Commands.videoSurface, "onBufferingEnd", null, null);
                    } catch (Throwable t) {
                        Log.e("PLAY", "" + t.getMessage());
                    }
                break;

            // buffering start
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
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
