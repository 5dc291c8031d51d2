// Plain stand-in for libVLC's Android layer (the real one drives a native engine that can't run
// here): only what the add-on calls.
package com.fenbemex.libs.libvlc;

import android.net.Uri;
import android.view.SurfaceView;
import android.view.TextureView;

import com.fenbemex.libs.libvlc.interfaces.AbstractVLCEvent;
import com.fenbemex.libs.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays nothing and has no clock: it opens the media on the first play() to learn what libVLC
 * would report, keeps what it is told, and sends libVLC's events to the listener at once, on the
 * caller's thread.
 */
public class MediaPlayer {

    public static class Event extends AbstractVLCEvent {

        // libVLC's event numbers (libvlc_event_e)
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;

        Event(int type, long arg1, float argf1) {
            super(type, arg1, 0, argf1, null);
        }

        public boolean getSeekable() {
            return arg1 != 0;
        }

        public boolean getPausable() {
            return arg1 != 0;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class TrackDescription {

        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Equalizer {

        public float preAmp;
        public final float[] amps = new float[getBandCount()];

        public static Equalizer create() {
            return new Equalizer();
        }

        public static int getBandCount() {
            return 10;
        }

        /**
         * The value is kept as given, while libVLC clamps the preamp to the range -20 to 20 dB.
         */
        public boolean setPreAmp(float preAmp) {
            this.preAmp = preAmp;
            return true;
        }

        /**
         * An index outside 0 to 9 throws ArrayIndexOutOfBoundsException in this stub, where
         * libVLC's setAmp returns false for a band that does not exist.
         */
        public boolean setAmp(int index, float amp) {
            amps[index] = amp;
            return true;
        }
    }

    private class VLCVout implements IVLCVout {

        Object view;
        OnNewVideoLayoutListener layoutListener;
        int windowWidth;
        int windowHeight;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            view = videoTextureView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            layout();
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }
    }

    private final VLCVout vout = new VLCVout();
    private final List<TrackDescription> audioTracks = new ArrayList<>();
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private long time;
    private long length = -1;
    private float rate = 1.0f;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private Equalizer equalizer;
    private String aspectRatio;
    private float scale;
    private String audioOutput;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        opened = false;
        playing = false;
        time = 0;
        length = -1;
        audioTracks.clear();
        spuTracks.clear();
        audioTrack = -1;
        spuTrack = -1;
    }

    /**
     * Adds a subtitle file (type 0) as a track named after the file, when the file exists.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        File file = new File(uri.getPath());
        if (type != 0 || !file.exists())
            return false;
        spuTracks.add(new TrackDescription(spuTracks.size(), file.getName()));
        if (select)
            spuTrack = spuTracks.size() - 1;
        return true;
    }

    /**
     * The first play() after setMedia opens the media; with ":start-paused" it stays paused until
     * the next play().
     */
    public void play() {
        if (media == null)
            return;
        if (opened) {
            playing = true;
            send(Event.Playing, 0, 0);
            return;
        }
        opened = true;
        send(Event.Opening, 0, 0);
        send(Event.Buffering, 0, 0);
        try {
            media.open();
        } catch (IOException e) {
            opened = false;
            send(Event.EncounteredError, 0, 0);
            return;
        }
        length = media.length;
        audioTracks.clear();
        if (media.audioFormat != null) {
            audioTracks.add(new TrackDescription(0, media.audioFormat));
            audioTrack = 0;
        }
        send(Event.SeekableChanged, 1, 0);
        send(Event.PausableChanged, 1, 0);
        send(Event.LengthChanged, length, 0);
        send(Event.Buffering, 0, 100);
        playing = !media.options.contains(":start-paused");
        send(Event.Playing, 0, 0);
        layout();
    }

    public void pause() {
        playing = false;
        send(Event.Paused, 0, 0);
    }

    public void stop() {
        opened = false;
        playing = false;
        time = 0;
        send(Event.Stopped, 0, 0);
    }

    /**
     * Moves the time; at or past a known length the media ends and the player stops.
     */
    public void setTime(long time) {
        this.time = time;
        send(Event.TimeChanged, time, 0);
        if (length > 0 && time >= length) {
            opened = false;
            playing = false;
            send(Event.EndReached, 0, 0);
        }
    }

    public long getTime() {
        return time;
    }

    public long getLength() {
        return length;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks.isEmpty() ? null : audioTracks.toArray(new TrackDescription[0]);
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks.isEmpty() ? null : spuTracks.toArray(new TrackDescription[0]);
    }

    public boolean setAudioTrack(int index) {
        if (!has(audioTracks, index))
            return false;
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        if (!has(spuTracks, index))
            return false;
        spuTrack = index;
        return true;
    }

    public boolean setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
        return true;
    }

    /**
     * Only kept, since nothing is drawn here; libVLC changes the shape of the shown video.
     */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    /**
     * Only kept; libVLC scales the shown video by this factor.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Always true, and the name is only kept; libVLC returns false when it has no audio output of
     * that name.
     */
    public boolean setAudioOutput(String aout) {
        audioOutput = aout;
        return true;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void release() {
        listener = null;
        media = null;
    }

    private void send(int type, long arg1, float argf1) {
        if (listener != null)
            listener.onEvent(new Event(type, arg1, argf1));
    }

    /**
     * Tells the attached views the picture's size while a media with video is open.
     */
    private void layout() {
        if (opened && vout.layoutListener != null && media.width > 0 && !media.options.contains(":no-video"))
            vout.layoutListener.onNewVideoLayout(vout, media.width, media.height, media.width, media.height, 1, 1);
    }

    private static boolean has(List<TrackDescription> tracks, int id) {
        for (TrackDescription track : tracks)
            if (track.id == id)
                return true;
        return false;
    }
}
