/*
 * Forwards size changes from libVLC's video layout callback to Commands.videoSurface as
 * onVideoSizeChanged(width, height). It remembers the last size in the player's VideoSize.
 */
package app.vlc;

import android.util.Log;

import reflect.Reflection;

import com.fenbemex.addon.codecs.Commands;
import com.fenbemex.libs.libvlc.interfaces.IVLCVout;

public final class VideoLayoutListener implements IVLCVout.OnNewVideoLayoutListener {

    public final VlcPlayer player;

    public VideoLayoutListener(VlcPlayer player) {
        this.player = player;
    }

    @Override
    public final void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth,
                                       int visibleHeight, int sarNum, int sarDen) {
        VideoSize videoSize = player.videoSize;
        // Zero dimensions are ignored and an unchanged size is not re-sent. Without a VideoSize
        // nothing is tracked or reported. The stored size updates even when no surface is
        // registered.
        if (videoSize != null && width != 0 && height != 0
                && (videoSize.width != width || videoSize.height != height)) {
            videoSize.width = width;
            videoSize.height = height;
            if (Commands.videoSurface != null)
                try {
                    Reflection.invoke(Commands.videoSurface, "onVideoSizeChanged",
                            new Class[]{int.class, int.class}, new Object[]{width, height}
                    );
                } catch (Throwable e) {
                    Log.e("VIDEO_SIZE_CHANGED", "" + e.getMessage());
                }
        }
    }
}
