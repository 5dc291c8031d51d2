/*
 * Bridges libVLC player events to Commands.videoSurface and to shared state on the owning
 * VlcPlayer. Each event is first forwarded raw through a reflective onEvent call. Buffering
 * percentages then become start and end notifications. Finally, specific event types update
 * length, seekable and pausable, or trigger onError, onCompletion or a one-time onPrepared. The
 * player's callback fields act only as switches: each is tested for null, never invoked.
 */
package app.vlc;

import android.util.Log;

import static android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END;
import static android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;

import reflect.Reflection;

import com.fenbemex.addon.codecs.Commands;
import com.fenbemex.libs.libvlc.MediaPlayer;
import com.fenbemex.libs.libvlc.interfaces.AbstractVLCEvent;

public final class PlayerEventListener implements MediaPlayer.EventListener {

    public final VlcPlayer player;

    public PlayerEventListener(VlcPlayer player) {
        this.player = player;
    }

    @Override
    public final void onEvent(AbstractVLCEvent event) {
        // Forward every event with its raw arguments
        MediaPlayer.Event ev = (MediaPlayer.Event) event;
        // The type, both long arguments, the float argument and the string argument are passed
        // positionally, matching the Class array that picks the method.
        if (player.eventCallback != null) {
            if (Commands.videoSurface != null)
                try {
                    Reflection.invoke(Commands.videoSurface, "onEvent",
                            new Class[]{int.class, long.class, long.class, float.class, String.class},
                            new Object[]{ev.type, ev.arg1, ev.arg2, ev.argf1, ev.args1}
                    );
                } catch (Throwable t) {
                    Log.e("PLAY", "" + t.getMessage());
                }
        }

        // Buffering callback
        if (ev.type == MediaPlayer.Event.Buffering) {
            // Hysteresis on the fill percentage in argf1: buffering starts below 20 and ends only
            // at 100. A run of 15, then 50, then 100 gives one start, nothing, then one end. The
            // early return after a start skips the switch, which has no Buffering case.
            if (!player.buffering && ev.argf1 < 20.0f) {
                player.buffering = true;
                if (player.bufferingCallback != null)
                    BufferingDispatcher.dispatchBuffering(MEDIA_INFO_BUFFERING_START);
                return;
            } else if (player.buffering && ev.argf1 >= 100.0f) {
                player.buffering = false;
                if (player.bufferingCallback != null)
                    BufferingDispatcher.dispatchBuffering(MEDIA_INFO_BUFFERING_END);
            }
        }

        // Normal callbacks
        switch (ev.type) {

            case MediaPlayer.Event.Opening:
                // Reset here so that the Playing branch fetches a fresh length for the newly
                // opened media.
                player.length = -1;
                break;

            case MediaPlayer.Event.EncounteredError:
                if (player.errorCallback != null)
                    if (Commands.videoSurface != null)
                        try {
                            // The error is reported as a fixed string, whatever the event's
                            // arguments are.
                            Reflection.invoke(Commands.videoSurface, "onError",
                                    new Class[]{String.class}, new Object[]{"-1010"}
                            );
                        } catch (Throwable t) {
                            Log.e("PLAY", "" + t.getMessage());
                        }
                break;

            case MediaPlayer.Event.EndReached:
                if (player.completionCallback != null)
                    if (Commands.videoSurface != null)
                        try {
                            Reflection.invoke(Commands.videoSurface, "onCompletion", null, null);
                        } catch (Throwable t) {
                            Log.e("PLAY", "" + t.getMessage());
                        }
                break;

            case MediaPlayer.Event.SeekableChanged:
                player.seekable = ev.getSeekable();
                break;

            case MediaPlayer.Event.PausableChanged:
                player.pausable = ev.getPausable();
                break;

            case MediaPlayer.Event.Playing:
                // Length is queried only while it is unknown, so there is one query per opened
                // media.
                if (player.length <= 0) player.length = player.mediaPlayer.getLength();
                PreparedFlag flag = player.prepareFlag;
                if (flag != null && !flag.notified) {
                    // The flag is marked before the callback, so later Playing events do not
                    // repeat onPrepared for the same flag.
                    flag.notified = true;
                    if (Commands.videoSurface != null)
                        try {
                            Reflection.invoke(Commands.videoSurface, "onPrepared", null, null);
                        } catch (Throwable t) {
                            Log.e("PREPARED", "" + t.getMessage());
                        }
                    // Media is loaded with :start-paused, so after this first Playing notification
                    // the player is resumed if it is not already playing.
                    if (!Commands.isPlaying())
                        Commands.resume();
                }
                break;
        }
    }
}
