/*
 * Runs one session against Commands in the order the player app needs: init, then setVideoView
 * with a printing Surface, then play, then the queries and commands, ending with stop and release.
 * It returns at once with a usage line when no media property is set, so an ordinary test run does
 * nothing. The duration and track maps read early drive the later seeks and selections.
 */
package com.fenbemex.addon.codecs;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * The start: does the player app's part, no more, on the media given as -Dmedia=PATH (and
 * -Dsubtitles=PATH), and prints what the add-on reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The player app's video surface: each callback prints what it receives. */
    public static class Surface {

        public void onPrepared() {
            System.out.println("onPrepared");
        }

        public void onCompletion() {
            System.out.println("onCompletion");
        }

        public void onError(String what) {
            System.out.println("onError " + what);
        }

        public void onBufferingStart() {
            System.out.println("onBufferingStart");
        }

        public void onBufferingEnd() {
            System.out.println("onBufferingEnd");
        }

        public void onVideoSizeChanged(int width, int height) {
            System.out.println("onVideoSizeChanged " + width + "x" + height);
        }

        public void onEvent(int type, long arg1, long arg2, float argf1, String args1) {
            System.out.println("onEvent 0x" + Integer.toHexString(type) + " " + arg1 + " " + arg2 + " " + argf1 + " " + args1);
        }
    }

    @Test
    public void run() throws Exception {
        String media = System.getProperty("media");
        if (media == null) {
            System.out.println("Give the media to play: -Dmedia=PATH [-Dsubtitles=PATH]");
            return;
        }
        String subtitles = System.getProperty("subtitles");
        Context context = RuntimeEnvironment.getApplication();

        // These are the same arguments CommandsTest uses. They give 1500 ms network caching, 300
        // ms file caching, a deblocking mode of -1 picked from the CPU specs, and relative
        // subtitle size 16.
        Commands.init(context, "UTF-8", 1500, 300, false, false, "RV32", -1, 16, 0, "16777215", false, 1, false);
        Commands.setVideoView(new SurfaceView(context), new Surface());
        Commands.play(media, subtitles == null ? null : Uri.fromFile(new File(subtitles)), false, 0);

        long duration = Commands.getDuration();
        System.out.println("getDuration " + duration);
        Map<Integer, String> audioTracks = Commands.getAudioTracks();
        System.out.println("getAudioTracks " + audioTracks);
        Map<Integer, String> spuTracks = Commands.getSpuTracks();
        System.out.println("getSpuTracks " + spuTracks);

        // Seeks to half the duration; for a 500 ms file that is 250.
        Commands.seekTo(duration / 2);
        System.out.println("seekTo " + duration / 2 + ", getCurrentPosition " + Commands.getCurrentPosition());
        Commands.setRate(1.5f);
        System.out.println("setRate 1.5, getRate " + Commands.getRate());
        Commands.pause();
        System.out.println("pause, isPlaying " + Commands.isPlaying());
        Commands.resume();
        System.out.println("resume, isPlaying " + Commands.isPlaying());
        // The first key of each map is selected, and only when the map is non-empty, since an
        // empty map has no id to give.
        if (!audioTracks.isEmpty()) {
            int id = audioTracks.keySet().iterator().next();
            Commands.setAudioTrack(id);
            System.out.println("setAudioTrack " + id);
        }
        if (!spuTracks.isEmpty()) {
            int id = spuTracks.keySet().iterator().next();
            Commands.setSpuTrack(id);
            System.out.println("setSpuTrack " + id);
        }
        // The first value is the preamp and the next ten are the bands, as CommandsTest checks.
        float[] bands = {2f, 1f, 1f, 0f, 0f, -1f, -1f, 0f, 0f, 1f, 1f};
        Commands.setEqualizer(bands);
        System.out.println("setEqualizer " + Arrays.toString(bands));
        Commands.updateSize(1280, 720);
        System.out.println("updateSize 1280x720");
        // Seeking to the full duration is what makes onCompletion print before stop.
        Commands.seekTo(duration);
        System.out.println("seekTo " + duration);
        Commands.stop();
        System.out.println("stop");
        // release comes last; after it no callback prints.
        Commands.release();
        System.out.println("release");
    }
}
