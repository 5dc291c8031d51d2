/*
 * Holds one shared player behind static methods and forwards playback, track, rate, equalizer,
 * seek and view commands to its media player. init first checks whether the device CPU can run the
 * bundled native library by comparing the library's ELF header with the platform ABI list and
 * /proc/cpuinfo. It keeps the verdict and machine specs in NativeLibChecker's static fields, so
 * later init calls reuse them, and then builds a new player with its callbacks. Every other method
 * dereferences the static player, so init must have succeeded before any of them is called.
 */
package com.fenbemex.addon.codecs;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import app.vlc.BufferingDispatcher;
import app.vlc.PreparedFlag;
import app.vlc.VideoLayoutListener;
import app.vlc.VideoSize;
import app.vlc.VlcPlayer;

import util.AudioOutput;
import util.AudioOutputSelector;
import util.ElfInfo;
import util.MachineSpecs;
import util.NativeLibChecker;

import com.fenbemex.libs.libvlc.MediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Commands extends Application {

    private static final String TAG = "VLC/LibVLC/Util";

    /**
     * Holds the surface object last passed to setVideoView; nothing in this class reads it back.
     */
    public static Object videoSurface;
    /**
     * Shared by every static method below and null until init succeeds, so calling any of them
     * earlier throws NullPointerException.
     */
    public static VlcPlayer player;

    /**
     * Keeps the media player's order because LinkedHashMap preserves insertion order. A null track
     * array gives an empty map, and if two tracks share an id the later name wins.
     */
    public static Map<Integer, String> getAudioTracks() {
        Map<Integer, String> tracks = new LinkedHashMap<>();
        MediaPlayer.TrackDescription[] audioTracks = player.mediaPlayer.getAudioTracks();
        if (audioTracks != null) {
            for (MediaPlayer.TrackDescription track : audioTracks) {
                tracks.put(track.id, track.name);
            }
        }
        return tracks;
    }

    public static long getCurrentPosition() {
        return player.mediaPlayer.getTime();

    }

    /**
     * Returns the length cached on the player instead of querying the media player, so it reflects
     * whatever the player last stored.
     */
    public static long getDuration() {
        return player.length;

    }

    public static float getRate() {
        return player.mediaPlayer.getRate();
    }

    /**
     * Built the same way as getAudioTracks: ordered id-to-name entries, and an empty map when the
     * media player reports no subtitle tracks.
     */
    public static Map<Integer, String> getSpuTracks() {
        Map<Integer, String> tracks = new LinkedHashMap<>();
        MediaPlayer.TrackDescription[] spuTracks = player.mediaPlayer.getSpuTracks();
        if (spuTracks != null) {
            for (MediaPlayer.TrackDescription track : spuTracks) {
                tracks.put(track.id, track.name);
            }
        }
        return tracks;
    }

    public static Bitmap getThumbnail(Context context, Uri uri, int width, int height) {
        return null;
    }

    /**
     * Checks once whether the CPU can run the bundled native libraries, then creates the player.
     *
     * @throws IOException if the CPU is not compatible
     */
    public static void init(Context context, String subtitlesEncoding, int networkCaching, int fileCaching, boolean frameSkipping, boolean verboseMode,
                            String androidDisplayChroma, int deblockingMode, int freetypeRelFontSize, int freetypeFontSize, String freetypeColor, boolean freetypeBackground, int voutMode, boolean autoTimeStretch) throws IOException {
        // Detection runs only while no verdict exists, which means no error message and compatible
        // still false. Once compatible is set true or an error message is recorded, this block is
        // skipped and the stored verdict alone decides the check below.
        if (NativeLibChecker.errorMsg == null && !NativeLibChecker.compatible) {
            String[] abis;
            // SUPPORTED_ABIS is only available from Lollipop on, so older releases, or an empty
            // list, fall back to the two legacy ABI fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis = Build.SUPPORTED_ABIS;
                if (abis == null || abis.length == 0) {
                    abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
                }
            } else {
                abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }

            boolean hasArmV6 = false;
            boolean hasArmV7 = false;
            boolean hasX86 = false;
            boolean is64bits = false;
            // Each known ABI name implies the weaker ones too. armeabi-v7a sets both ARM flags,
            // arm64-v8a also sets 64-bit, and x86_64 sets x86 plus 64-bit; unrecognised names
            // change nothing.
            for (String abi : abis) {
                if (abi.equals("x86")) {
                    hasX86 = true;
                } else if (abi.equals("x86_64")) {
                    hasX86 = true;
                    is64bits = true;
                } else if (abi.equals("armeabi-v7a")) {
                    hasArmV6 = true;
                    hasArmV7 = true;
                } else if (abi.equals("armeabi")) {
                    hasArmV6 = true;
                } else if (abi.equals("arm64-v8a")) {
                    hasArmV6 = true;
                    hasArmV7 = true;
                    is64bits = true;
                }
            }

            // Locate the native library
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String[] libraryPaths;
            // System apps search every colon-separated entry of java.library.path, while other
            // apps look only in their own native library directory. The first existing, readable
            // libvlcjni.so wins.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                libraryPaths = System.getProperty("java.library.path").split(":");
            } else {
                libraryPaths = new String[]{applicationInfo.nativeLibraryDir};
            }
            File lib = null;
            if (libraryPaths[0] != null) {
                for (String libraryPath : libraryPaths) {
                    File candidate = new File(libraryPath, "libvlcjni.so");
                    if (candidate.exists() && candidate.canRead()) {
                        lib = candidate;
                        break;
                    }
                }
                if (lib == null) {
                    Log.e(TAG, "WARNING: Can't find shared library");
                }
            } else {
                Log.e(TAG, "can't find library path");
            }

            // Read the ELF data of the native library
            ElfInfo elf = null;
            if (lib != null) {
                RandomAccessFile in = null;
                try {
                    in = new RandomAccessFile(lib, "r");
                    ElfInfo data = new ElfInfo();
                    // Only machine 40, which is classed as ARM below, needs section headers and
                    // ARM attributes, and each is read from a freshly opened handle so it starts
                    // at offset zero. The other listed machines are accepted after the header
                    // alone; any other machine, or any failed read, leaves elf null.
                    if (NativeLibChecker.readElfHeader(in, data)) {
                        int machine = data.machine;
                        if (machine == 40) {
                            // ARM: further data is read from fresh handles
                            in.close();
                            in = new RandomAccessFile(lib, "r");
                            if (NativeLibChecker.readSectionHeaders(in, data)) {
                                in.close();
                                in = new RandomAccessFile(lib, "r");
                                if (NativeLibChecker.readArmAttributes(in, data)) {
                                    elf = data;
                                }
                            }
                        } else if (machine == 3 || machine == 8 || machine == 62 || machine == 183) {
                            elf = data;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes whichever handle is current at the time; earlier handles were already
                    // closed before each reopen.
                    NativeLibChecker.close(in);
                }
            }

            boolean elfX86;
            boolean elfArm;
            boolean elfMips;
            boolean elf64;
            // Machines 3 and 62 count as x86, 40 and 183 as ARM, and 8 as MIPS. Without ELF data
            // all four flags stay false and the mismatch checks further down are skipped entirely.
            if (elf != null) {
                int machine = elf.machine;
                elfX86 = machine == 3 || machine == 62;
                elfArm = machine == 40 || machine == 183;
                elfMips = machine == 8;
                elf64 = elf.is64bits;
                Log.i(TAG, "ELF ABI = " + (elfArm ? "arm" : elfX86 ? "x86" : "mips") + ", " + (elf64 ? "64bits" : "32bits"));
                Log.i(TAG, "ELF arch = " + elf.arch);
                Log.i(TAG, "ELF fpu = " + elf.hasFpu);
            } else {
                Log.w(TAG, "WARNING: Unable to read libvlcjni.so; cannot check device ABI!");
                elfX86 = false;
                elfArm = false;
                elfMips = false;
                elf64 = false;
            }

            // Read the CPU properties
            boolean cpuModelMatch = false;
            boolean cpuImplementerMatch = false;
            int processors = 0;
            boolean hasMips = false;
            boolean cpuHasFpu = false;
            float bogoMIPS = -1.0F;
            FileReader cpuInfoReader = null;
            BufferedReader cpuInfoBuffer = null;
            try {
                cpuInfoReader = new FileReader("/proc/cpuinfo");
                cpuInfoBuffer = new BufferedReader(cpuInfoReader);
                String line;
                // Within one line the else-if chain sets at most one architecture marker, while
                // the FPU, processor and bogomips tests run independently. Because && binds
                // tighter than ||, the FPU test needs either "vfp" anywhere or both "Features" and
                // "fp"; for example, "Features : half thumb vfp" sets it.
                while ((line = cpuInfoBuffer.readLine()) != null) {
                    if (line.contains("AArch64") || line.contains("ARMv7")) {
                        hasArmV6 = true;
                        hasArmV7 = true;
                    } else if (line.contains("ARMv6")) {
                        hasArmV6 = true;
                    } else if (line.contains("clflush size") || line.contains("GenuineIntel")) {
                        hasX86 = true;
                    } else if (line.contains("placeholder")) {
                        cpuModelMatch = true;
                    } else if (line.contains("CPU implementer") && line.contains("0x69")) {
                        cpuImplementerMatch = true;
                    } else if (line.contains("microsecond timers")) {
                        hasMips = true;
                    }
                    if (line.contains("vfp") || line.contains("Features") && line.contains("fp")) {
                        cpuHasFpu = true;
                    }
                    if (line.startsWith("processor")) {
                        processors++;
                    }
                    // Only the first parseable bogomips line counts. For example, "BogoMIPS :
                    // 38.40" splits on the colon and trims to 38.4. An unparseable value resets
                    // the field to -1, so a later line can still supply it.
                    if (bogoMIPS < 0.0F && line.toLowerCase(Locale.ENGLISH).contains("bogomips")) {
                        String[] parts = line.split(":");
                        try {
                            bogoMIPS = Float.parseFloat(parts[1].trim());
                        } catch (NumberFormatException e) {
                            bogoMIPS = -1.0F;
                        }
                    }
                }
            } catch (IOException e) {
                // keep what has been read so far
            } finally {
                NativeLibChecker.close(cpuInfoBuffer);
                NativeLibChecker.close(cpuInfoReader);
            }
            // At least one processor is assumed when no "processor" line was seen or reading
            // failed early.
            if (processors == 0) {
                processors = 1;
            }

            // Compatibility is assumed and then cleared on each mismatch, so with several
            // mismatches errorMsg keeps the last one checked.
            NativeLibChecker.compatible = true;
            if (elf != null) {
                // An x86 library on a CPU showing no x86 markers is still allowed when both the
                // model and implementer markers matched.
                if (elfX86 && !hasX86) {
                    if (cpuModelMatch && cpuImplementerMatch) {
                        Log.d(TAG, "Emulated armv7 detected, trying to launch x86 libraries");
                    } else {
                        NativeLibChecker.errorMsg = "x86 build on non-x86 device";
                        NativeLibChecker.compatible = false;
                    }
                } else if (elfArm && !hasArmV6) {
                    NativeLibChecker.errorMsg = "ARM build on non ARM device";
                    NativeLibChecker.compatible = false;
                }
                if (elfMips && !hasMips) {
                    NativeLibChecker.errorMsg = "MIPS build on non-MIPS device";
                    NativeLibChecker.compatible = false;
                } else if (elfArm && hasMips) {
                    NativeLibChecker.errorMsg = "ARM build on MIPS device";
                    NativeLibChecker.compatible = false;
                }
                // ARM builds whose arch starts with "v7" need ARMv7 support. The FPU requirement
                // is checked only when the ARMv6 check passes.
                if (elf.machine == 40 && elf.arch.startsWith("v7") && !hasArmV7) {
                    NativeLibChecker.errorMsg = "ARMv7 build on non-ARMv7 device";
                    NativeLibChecker.compatible = false;
                }
                if (elf.machine == 40) {
                    if (elf.arch.startsWith("v6") && !hasArmV6) {
                        NativeLibChecker.errorMsg = "ARMv6 build on non-ARMv6 device";
                        NativeLibChecker.compatible = false;
                    } else if (elf.hasFpu && !cpuHasFpu) {
                        NativeLibChecker.errorMsg = "FPU-enabled build on non-FPU device";
                        NativeLibChecker.compatible = false;
                    }
                }
                // is64bits comes only from the ABI list, because nothing in the cpuinfo scan sets
                // it.
                if (elf64 && !is64bits) {
                    NativeLibChecker.errorMsg = "64bits build on 32bits device";
                    NativeLibChecker.compatible = false;
                }
            }

            // Read the maximum CPU frequency
            String freqLine = "";
            float frequency = -1.0F;
            FileReader freqReader = null;
            BufferedReader freqBuffer = null;
            // The value is divided by 1000; for example, "1800000" becomes 1800.0. A missing file
            // or empty read leaves -1, and unparseable text is logged alongside the raw line.
            try {
                freqReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
                freqBuffer = new BufferedReader(freqReader);
                freqLine = freqBuffer.readLine();
                frequency = freqLine != null ? Float.parseFloat(freqLine) / 1000.0F : -1.0F;
            } catch (IOException e) {
                Log.w(TAG, "Could not find maximum CPU frequency!");
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse maximum CPU frequency!");
                Log.w(TAG, "Failed to parse: " + freqLine);
            } finally {
                NativeLibChecker.close(freqBuffer);
                NativeLibChecker.close(freqReader);
            }

            // Specs are filled only during this detection pass. hasX86 and is64bits are logged
            // here but not copied into them.
            NativeLibChecker.machineSpecs = new MachineSpecs();
            Log.d(TAG, "machineSpecs: hasArmV6: " + hasArmV6 + ", hasArmV7: " + hasArmV7 + ", hasX86: " + hasX86 + ", is64bits: " + is64bits);
            MachineSpecs specs = NativeLibChecker.machineSpecs;
            specs.hasArmV6 = hasArmV6;
            specs.hasArmV7 = hasArmV7;
            specs.hasMips = hasMips;
            specs.bogoMIPS = bogoMIPS;
            specs.processors = processors;
            specs.frequency = frequency;
        }
        // Reached on every call, so a stored negative verdict from an earlier call throws again
        // without re-detecting.
        if (!NativeLibChecker.compatible) {
            throw new IOException("No compatible CPU!");
        }

        // Each successful call replaces the shared player. Every callback slot then gets its own
        // BufferingDispatcher instance.
        player = new VlcPlayer(context, subtitlesEncoding, networkCaching, fileCaching, frameSkipping, verboseMode, androidDisplayChroma, deblockingMode, freetypeRelFontSize,
                freetypeFontSize, freetypeColor, freetypeBackground, voutMode, autoTimeStretch);
        player.completionCallback = new BufferingDispatcher();
        player.eventCallback = new BufferingDispatcher();
        player.bufferingCallback = new BufferingDispatcher();
        player.errorCallback = new BufferingDispatcher();
    }

    public static boolean isPlaying() {
        return player.mediaPlayer.isPlaying();

    }

    /**
     * The request is ignored silently unless the player has marked the current media as pausable.
     */
    public static void pause() {
        if (player.pausable)
            player.mediaPlayer.pause();
    }

    /**
     * A fresh prepared flag and video size reset per-media state before loading. Any throwable
     * from load or play is logged under "PLAY" and swallowed, and appending "" turns a null
     * message into the text "null".
     */
    public static void play(Object media, Uri subtitlesUri, boolean noVideo, int hwDecoderMode) {
        try {
            player.prepareFlag = new PreparedFlag();
            player.videoSize = new VideoSize();
            player.load(media, subtitlesUri, noVideo, hwDecoderMode);
            player.mediaPlayer.play();
        } catch (Throwable e) {
            Log.e("PLAY", e.getMessage() + "");
        }
    }

    /**
     * The media player is released before the library instance it was created from.
     */
    public static void release() {
        player.mediaPlayer.release();
        player.libVlc.release();
    }

    /**
     * Calls play without reloading, so the media already loaded continues.
     */
    public static void resume() {
        player.mediaPlayer.play();

    }

    public static void seekTo(long position) {
        if (player.seekable)
            player.mediaPlayer.setTime(position);
    }

    public static void setAudioTrack(int index) {
        player.mediaPlayer.setAudioTrack(index);
    }

    /**
     * bands[0] is the preamp and bands[i + 1] feeds band i, so the array needs band count plus one
     * entries; with 10 bands that is 11 values. A new equalizer is built on every call.
     */
    public static void setEqualizer(float bands[]) {
        MediaPlayer.Equalizer equalizer = MediaPlayer.Equalizer.create();
        equalizer.setPreAmp(bands[0]);
        for (int i = 0; i < MediaPlayer.Equalizer.getBandCount(); i++) {
            equalizer.setAmp(i, bands[i + 1]);
        }
        player.mediaPlayer.setEqualizer(equalizer);
    }

    public static void setRate(float rate) {
        player.mediaPlayer.setRate(rate);
    }

    public static void setSpuTrack(int index) {
        player.mediaPlayer.setSpuTrack(index);
    }

    public static void setVideoView(View videoLayout, Object videoSurface) {
        // Views are detached first so a new layout replaces the old one. A null layout only
        // detaches the views and stores the surface.
        player.mediaPlayer.getVLCVout().detachViews();
        if (videoLayout != null) {

            // Set up video output
            if (videoLayout instanceof SurfaceView) {
                player.mediaPlayer.getVLCVout().setVideoView((SurfaceView) videoLayout);
            } else {

                player.mediaPlayer.getVLCVout().setVideoView((TextureView) videoLayout);
            }
            // Select AudioOutput
            String aout = "android_audiotrack";
            // Only OPENSLES switches to "opensles". Any other selector result, including
            // AUDIOTRACK or a value outside both checks, keeps "android_audiotrack".
            AudioOutput audioOutputSystem = AudioOutputSelector.select();
            if (audioOutputSystem == AudioOutput.AUDIOTRACK || audioOutputSystem == AudioOutput.OPENSLES) {
                aout = (audioOutputSystem == AudioOutput.OPENSLES) ? "opensles" : "android_audiotrack";
            }
            player.mediaPlayer.setAudioOutput(aout);

            // Views are attached only after the view and audio output are set, with a listener
            // bound to the shared player.
            player.mediaPlayer.getVLCVout().attachViews(new VideoLayoutListener(player));
        }
        Commands.videoSurface = videoSurface;
    }

    /**
     * Returns quietly when the media player is null, but still requires init to have created the
     * player.
     */
    public static void stop() {
        if (player.mediaPlayer == null)
            return;
        player.mediaPlayer.stop();

    }

    /**
     * Clears any forced aspect ratio and sets scale to 0 before passing the new window size to the
     * video output.
     */
    public static void updateSize(int width, int height) {
        MediaPlayer mMediaPlayer = player.mediaPlayer;
        mMediaPlayer.setAspectRatio(null);
        mMediaPlayer.setScale(0);
        mMediaPlayer.getVLCVout().setWindowSize(width, height);
    }


}
