/*
 * Builds a libVLC instance and media player from user settings and device specs, then loads media
 * into that player on request. The constructor turns its arguments into command-line style
 * options, creates LibVLC, then creates the MediaPlayer with PlayerEventListener attached. load
 * wraps a source in a Media, applies decoder and start-paused options, and hands it over. The
 * public fields are state shared with the event listeners.
 */
package app.vlc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import check.KeystoreFlags;
import util.MachineSpecs;
import util.NativeLibChecker;

import com.fenbemex.libs.libvlc.LibVLC;
import com.fenbemex.libs.libvlc.Media;
import com.fenbemex.libs.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

@SuppressWarnings("unused")
public final class VlcPlayer {

    public final LibVLC libVlc;
    public final MediaPlayer mediaPlayer;
    public final PlayerEventListener playerListener;
    public final MediaEventListener mediaListener;
    /**
     * Not assigned in this class. PlayerEventListener fires onPrepared once for it when playback
     * reaches Playing.
     */
    public PreparedFlag prepareFlag;
    public boolean buffering;
    public long length;
    public boolean seekable;
    public boolean pausable;
    /**
     * These four fields only gate notifications: the listener checks each one for null before the
     * matching reflective call.
     */
    public BufferingDispatcher bufferingCallback;
    public BufferingDispatcher errorCallback;
    public BufferingDispatcher completionCallback;
    public BufferingDispatcher eventCallback;
    public VideoSize videoSize;

    {
        // Instance initializers run before the constructor body, so playerListener exists by the
        // time it is registered on the media player.
        length = -1;
        playerListener = new PlayerEventListener(this);
        mediaListener = new MediaEventListener();
    }

    public VlcPlayer(Context context, String subtitlesEncoding, int networkCaching, int fileCaching,
                     boolean frameSkipping, boolean verboseMode, String androidDisplayChroma, int deblockingMode, int freetypeRelFontSize,
                     int freetypeFontSize, String freetypeColor, boolean freetypeBackground, int voutMode, boolean autoTimeStretch) {
        ArrayList<String> vlcOptions = new ArrayList<>(50);

        // Deblocking filter: a negative mode is picked from the device specs when they are known
        if (deblockingMode < 0) {
            try {
                MachineSpecs specs = NativeLibChecker.machineSpecs;
                if (specs != null) {
                    // ARMv6 without ARMv7, or MIPS, gets mode 4. More than two processors with
                    // frequency or BogoMIPS of at least 1200 gets mode 1. Everything else gets 3.
                    // Without specs, the negative value is passed on unchanged.
                    if (specs.hasArmV6 && !specs.hasArmV7 || specs.hasMips) {
                        deblockingMode = 4;
                    } else if (specs.frequency >= 1200.0f && specs.processors > 2 || specs.bogoMIPS >= 1200.0f && specs.processors > 2) {
                        deblockingMode = 1;
                    } else {
                        deblockingMode = 3;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (deblockingMode > 4) {
            deblockingMode = 3;
        }

        // Network caching
        if (networkCaching > 60000) networkCaching = 60000;
        else if (networkCaching < 0) networkCaching = 0;

        // VLC options
        vlcOptions.add(autoTimeStretch ? "--audio-time-stretch" : "--no-audio-time-stretch");

        // Decoding
        vlcOptions.add("--avcodec-skiploopfilter");
        // The mode goes in as a separate argument after its option name, as do the values of the
        // other two-part options.
        vlcOptions.add("" + deblockingMode);
        vlcOptions.add("--avcodec-skip-frame");
        vlcOptions.add(frameSkipping ? "2" : "0");
        vlcOptions.add("--avcodec-skip-idct");
        vlcOptions.add(frameSkipping ? "2" : "0");

        // Subtitles
        vlcOptions.add("--subsdec-encoding");
        vlcOptions.add(subtitlesEncoding);

        // Stats
        vlcOptions.add("--stats");

        // Caching values
        if (networkCaching > 0) vlcOptions.add("--network-caching=" + networkCaching);
        // Network caching is clamped to 0..60000 and added only when positive; file caching goes
        // in unclamped.
        vlcOptions.add("--file-caching=" + fileCaching);

        // Chroma
        vlcOptions.add("--android-display-chroma");
        vlcOptions.add(androidDisplayChroma);

        // Audio Resampling
        vlcOptions.add("--audio-resampler");
        // Unknown specs or more than two processors select soxr; otherwise the ugly resampler is
        // used.
        vlcOptions.add(NativeLibChecker.machineSpecs == null || NativeLibChecker.machineSpecs.processors > 2 ? "soxr" : "ugly");

        // Subtitles Scale
        if (freetypeRelFontSize > -1) vlcOptions.add("--freetype-rel-fontsize=" + freetypeRelFontSize);
        // A relative font size is added when it is 0 or more; an absolute one is added only when
        // positive.
        if (freetypeFontSize > 0) vlcOptions.add("--freetype-fontsize=" + freetypeFontSize);
        vlcOptions.add("--freetype-bold");
        vlcOptions.add("--freetype-color=" + freetypeColor);

        // Subtitles Background
        if (freetypeBackground) {
            vlcOptions.add("--freetype-background-opacity=128");
        } else {
            vlcOptions.add("--freetype-background-opacity=0");
        }

        // Output
        if (voutMode == 1) {
            // A vout mode other than 0 or 1 adds no --vout option, leaving output selection to
            // libVLC.
            vlcOptions.add("--vout=gles2,none");
        } else if (voutMode == 0) {
            vlcOptions.add("--vout=android_display,none");
        }
        vlcOptions.add("--no-autoscale");

        vlcOptions.add("--keystore");
        vlcOptions.add(KeystoreFlags.encrypted ? "file_crypt,none" : "file_plaintext,none");
        vlcOptions.add("--keystore-file");
        // The keystore is a file named file inside the app-private keystore directory, with the
        // format chosen by KeystoreFlags.
        vlcOptions.add(new File(context.getDir("keystore", Context.MODE_PRIVATE), "file").getAbsolutePath());

        vlcOptions.add(verboseMode ? "-vv" : "-v");

        // Create LibVLC
        libVlc = new LibVLC(context, vlcOptions);

        // Create media player
        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(playerListener);
    }


    public final void load(Object media, Uri subtitlesUri, boolean noVideo, int hwDecoderMode) {
        // Each load resets both to true; SeekableChanged and PausableChanged events may change
        // them later.
        seekable = true;
        pausable = true;
        Media libVlcMedia;
        if (media instanceof Uri) {
            libVlcMedia = new Media(libVlc, (Uri) media);
        } else if (media instanceof FileDescriptor) {
            libVlcMedia = new Media(libVlc, (FileDescriptor) media);
        } else if (media instanceof String) {
            libVlcMedia = new Media(libVlc, (String) media);
        } else if (media instanceof AssetFileDescriptor) {
            libVlcMedia = new Media(libVlc, (AssetFileDescriptor) media);
        } else {
            // Any other type, including null, is rejected.
            throw new IllegalArgumentException();
        }
        if (hwDecoderMode == 0) {
            // Mode 0 disables hardware decoding. Modes 1 and 2 pass true for both flags, and 1
            // also adds options turning off MediaCodec and OMX direct rendering. Any other value
            // passes true and false.
            libVlcMedia.setHWDecoderEnabled(false, false);
        } else if (hwDecoderMode == 2 || hwDecoderMode == 1) {
            libVlcMedia.setHWDecoderEnabled(true, true);
            if (hwDecoderMode == 1) {
                libVlcMedia.addOption(":no-mediacodec-dr");
                libVlcMedia.addOption(":no-omxil-dr");
            }
        } else {
            libVlcMedia.setHWDecoderEnabled(true, false);
        }
        if (noVideo) {
            libVlcMedia.addOption(":no-video");
        }
        // Starting paused lets PlayerEventListener send onPrepared on the first Playing event and
        // then resume playback itself.
        libVlcMedia.addOption(":start-paused");
        libVlcMedia.setEventListener(mediaListener);
        mediaPlayer.setMedia(libVlcMedia);
        if (subtitlesUri != null) mediaPlayer.addSlave(0, subtitlesUri, true);
        // The local Media reference is released after being handed to the player and is not used
        // again here.
        libVlcMedia.release();
    }

    @Override
    public final void finalize() {
        // Do nothing
    }
}
