/*
 * Drives Commands the way the player app does: init first, then setVideoView, then play and the
 * queries. It checks what reaches a recording Surface and the player's fields. Commands and
 * NativeLibChecker keep their state in static fields, so setUp clears them and writes fresh media
 * files before each test. Helpers reach private player fields through Robolectric's
 * ReflectionHelpers and feed events straight to the player's listener.
 */
package com.fenbemex.addon.codecs;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceView;

import app.vlc.VideoLayoutListener;

import util.ElfInfo;
import util.MachineSpecs;
import util.NativeLibChecker;

import com.fenbemex.libs.libvlc.MediaPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.*;

/**
 * The commands, run through Commands as the player app calls them, on a 0.5 s WAV and a 64x48 PNG
 * the test writes, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /** The player app's video surface: records each callback, events by their number. */
    public static class Surface {

        public final List<String> calls = new ArrayList<>();

        public void onPrepared() {
            calls.add("onPrepared");
        }

        public void onCompletion() {
            calls.add("onCompletion");
        }

        public void onError(String what) {
            calls.add("onError " + what);
        }

        public void onBufferingStart() {
            calls.add("onBufferingStart");
        }

        public void onBufferingEnd() {
            calls.add("onBufferingEnd");
        }

        public void onVideoSizeChanged(int width, int height) {
            calls.add("onVideoSizeChanged " + width + "x" + height);
        }

        /**
         * Only the event type is kept, as hex after 0x, so raw events can sit in the same ordered
         * list as the named callbacks and be compared as strings.
         */
        public void onEvent(int type, long arg1, long arg2, float argf1, String args1) {
            calls.add("0x" + Integer.toHexString(type));
        }
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Surface surface = new Surface();
    private String sound;
    private String picture;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so a CPU check result or error message from one
        // test would otherwise reach the next. The 64-bit test also clears errorMsg itself before
        // its retry.
        NativeLibChecker.errorMsg = null;
        NativeLibChecker.compatible = false;
        NativeLibChecker.machineSpecs = null;
        Commands.player = null;
        Commands.videoSurface = null;
        File file = folder.newFile("sound.wav");
        // The format is 8000 Hz, 16 bit, mono, signed, little-endian, so each frame takes 2 bytes
        // and the 8000 zero bytes make the 4000 frames given. 4000 frames at 8000 Hz is 0.5 s, the
        // 500 ms that getDuration must return.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 4000),
                AudioFileFormat.Type.WAVE, file);
        sound = file.getPath();
        file = folder.newFile("picture.png");
        // An all-black 64x48 RGB image; its size is what the onVideoSizeChanged 64x48 assertions
        // look for.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        picture = file.getPath();
    }

    /** init as the player app calls it, with the given options; returns those libVLC gets. */
    private List<String> options(int deblocking, int networkCaching, int relFontSize, int fontSize) throws IOException {
        // Only network caching, deblocking mode and the two subtitle sizes vary between calls. The
        // list returned is the one LibVLC was built with, which LibVLC keeps as given.
        Commands.init(context, "UTF-8", networkCaching, 300, false, false, "RV32", deblocking, relFontSize, fontSize,
                "16777215", false, 1, false);
        return Commands.player.libVlc.options;
    }

    /** init and setVideoView as the player app calls them. */
    private void init() throws IOException {
        // Deblocking -1 lets the mode come from the measured specs. Absolute font size 0 adds no
        // absolute size option.
        options(-1, 1500, 16, 0);
        Commands.setVideoView(new SurfaceView(context), surface);
    }

    private void play(String media) throws IOException {
        init();
        Commands.play(media, null, false, 0);
    }

    private int count(String call) {
        return Collections.frequency(surface.calls, call);
    }

    private String last() {
        return surface.calls.get(surface.calls.size() - 1);
    }

    private static Object field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    /** Sends an event to the player's listener as libVLC would. */
    private static void send(int type, long arg1, float argf1) {
        // Builds the Event from type, arg1 and argf1 by reflection and hands it straight to the
        // listener Commands registered. This produces buffering and capability changes without
        // real playback.
        Commands.player.playerListener.onEvent(ReflectionHelpers.callConstructor(MediaPlayer.Event.class,
                ClassParameter.from(int.class, type), ClassParameter.from(long.class, arg1),
                ClassParameter.from(float.class, argf1)));
    }

    // init

    @Test
    public void initChecksTheCpuAndGivesTheOptions() throws IOException {
        List<String> options = options(2, 1500, 16, 0);
        assertTrue(NativeLibChecker.compatible);
        assertNotNull(NativeLibChecker.machineSpecs);
        assertEquals(Arrays.asList("--avcodec-skiploopfilter", "2"), options.subList(1, 3));
        assertTrue(options.containsAll(Arrays.asList("--subsdec-encoding", "UTF-8", "--network-caching=1500",
                "--file-caching=300", "RV32", "--freetype-rel-fontsize=16", "--vout=gles2,none", "file_crypt,none")));
    }

    /** Writes libvlcjni.so into the application's native library folder. */
    private File library(ByteBuffer bytes) throws IOException {
        File dir = folder.newFolder("lib");
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        File lib = new File(dir, "libvlcjni.so");
        Files.write(lib.toPath(), bytes.array());
        return lib;
    }

    /** A little-endian ELF file of the given size, with its identification and e_machine. */
    private static ByteBuffer elf(boolean is64bits, int machine, int size) {
        // Only the identification is filled: the magic, class 2 for 64 bits or 1 for 32, 1 for
        // little-endian, and version 1. e_machine goes at 18, which is the 16 identification bytes
        // plus e_type, where readElfHeader reads getShort(2) of the header. 64 bytes cover the 16
        // + 46 bytes it reads for a 64-bit file.
        ByteBuffer elf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        elf.put(new byte[]{0x7f, 'E', 'L', 'F', (byte) (is64bits ? 2 : 1), 1, 1});
        elf.putShort(18, (short) machine);
        return elf;
    }

    @Test
    public void sixtyFourBitBuildOnThirtyTwoBitAbisThrowsEveryTime() throws IOException {
        // With the device's default ABIs, a 64-bit library fails the check, and init throws each
        // time it is called. Once arm64-v8a is listed and errorMsg is cleared, the same file
        // passes.
        library(elf(true, 183, 64));
        assertEquals("No compatible CPU!", assertThrows(IOException.class, this::init).getMessage());
        assertEquals("64bits build on 32bits device", NativeLibChecker.errorMsg);
        assertThrows(IOException.class, this::init);

        NativeLibChecker.errorMsg = null;
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        init();
        assertTrue(NativeLibChecker.compatible);
    }

    @Test
    public void armAttributesGiveArchAndFpu() throws IOException {
        // Offsets follow readElfHeader for 32 bits: e_shoff at 16 + 8 + 8 = 32, e_shentsize at 16
        // + 18 + 12 = 46, and e_shnum at 48. In the header at 72, sh_type sits at 76, sh_offset at
        // 72 + 16 = 88 and sh_size at 72 + 20 = 92. The 24 bytes read end at 96, inside the 112.
        ByteBuffer elf = elf(false, 40, 112);
        // e_shoff, e_shentsize and e_shnum: one section header at 72
        elf.putInt(32, 72).putShort(46, (short) 40).putShort(48, (short) 1);
        // .ARM.attributes at 52: vendor "aeabi", file subsection: Tag_CPU_arch v7, Tag_VFP_arch VFPv3
        elf.position(52);
        // The vendor length 19 counts itself (4), aeabi\0 (6), the tag (1), the subsection size
        // (4) and four attribute bytes. The subsection size 9 is 1 + 4 + 4, and sh_size 20 adds
        // the leading A. Tag 6 with value 10 gives CPU_ARCHS[10], v7, and tag 10 with value 3 sets
        // hasFpu.
        elf.put((byte) 'A').putInt(19).put("aeabi\0".getBytes()).put((byte) 1).putInt(9).put(new byte[]{6, 10, 10, 3});
        // sh_type SHT_ARM_ATTRIBUTES, sh_offset, sh_size
        elf.putInt(76, 0x70000003).putInt(88, 52).putInt(92, 20);
        ElfInfo info = new ElfInfo();
        try (RandomAccessFile in = new RandomAccessFile(library(elf), "r")) {
            // The order is required: each reader leaves in ElfInfo what the next one needs. The
            // first leaves the byte order and the place of the section table, the second the
            // attributes' offset and size.
            assertTrue(NativeLibChecker.readElfHeader(in, info));
            assertTrue(NativeLibChecker.readSectionHeaders(in, info));
            assertTrue(NativeLibChecker.readArmAttributes(in, info));
        }
        assertEquals(40, info.machine);
        assertFalse(info.is64bits);
        assertEquals("v7", info.arch);
        assertTrue(info.hasFpu);
    }

    @Test
    public void fileThatIsNotElfSkipsTheAbiCheck() throws IOException {
        // The text fails the magic check, so readElfHeader returns false, yet init still counts
        // the CPU as compatible.
        File lib = library(ByteBuffer.wrap("not a library".getBytes()));
        try (RandomAccessFile in = new RandomAccessFile(lib, "r")) {
            assertFalse(NativeLibChecker.readElfHeader(in, new ElfInfo()));
        }
        init();
        assertTrue(NativeLibChecker.compatible);
    }

    private String deblocking(int mode) throws IOException {
        List<String> options = options(mode, 0, -1, 0);
        return options.get(options.indexOf("--avcodec-skiploopfilter") + 1);
    }

    @Test
    public void deblockingIsPickedFromTheSpecs() throws IOException {
        // Presetting compatible and machineSpecs makes init pick the mode from these specs. Traced
        // through: ARMv6 alone gives 4, and ARMv7 with 4 processors at 1500 gives 1. At 1000 it
        // gives 3, and a requested mode of 7 ends at the same 3.
        NativeLibChecker.compatible = true;
        MachineSpecs specs = NativeLibChecker.machineSpecs = new MachineSpecs();
        specs.hasArmV6 = true;
        assertEquals("4", deblocking(-1));
        specs.hasArmV7 = true;
        specs.processors = 4;
        specs.frequency = 1500;
        assertEquals("1", deblocking(-1));
        specs.frequency = 1000;
        assertEquals("3", deblocking(-1));
        assertEquals("3", deblocking(7));
    }

    @Test
    public void cachingIsClampedAndEachSubtitleSizeHasItsOwnOption() throws IOException {
        // 70000 is clamped to 60000, and -5 gives no network caching option at all. Only one
        // subtitle size option is ever passed: relative 16 with absolute 0, or absolute 20 with
        // relative -1.
        assertTrue(options(0, 70000, -1, 0).contains("--network-caching=60000"));
        assertFalse(options(0, -5, -1, 0).toString().contains("--network-caching"));
        List<String> options = options(0, 0, 16, 0);
        assertTrue(options.contains("--freetype-rel-fontsize=16"));
        assertFalse(options.toString().contains("--freetype-fontsize"));
        options = options(0, 0, -1, 20);
        assertTrue(options.contains("--freetype-fontsize=20"));
        assertFalse(options.toString().contains("--freetype-rel-fontsize"));
    }

    // setVideoView

    @Test
    public void setVideoViewAttachesTheViewAndPicksTheAudioOutput() throws IOException {
        // For this manufacturer AudioOutputSelector returns OPENSLES, which reaches the
        // MediaPlayer as opensles. The second setVideoView must attach the newly given view.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        init();
        SurfaceView view = new SurfaceView(context);
        Commands.setVideoView(view, surface);
        MediaPlayer mediaPlayer = Commands.player.mediaPlayer;
        assertSame(view, field(mediaPlayer.getVLCVout(), "view"));
        assertEquals("opensles", field(mediaPlayer, "audioOutput"));
        assertSame(surface, Commands.videoSurface);
        Commands.play(picture, null, false, 0);
        assertEquals(1, count("onVideoSizeChanged 64x48"));

        // With no view attached, playing the picture again reports no size, so the 64x48 count
        // stays at one.
        Commands.setVideoView(null, surface);
        Commands.play(picture, null, false, 0);
        assertEquals(1, count("onVideoSizeChanged 64x48"));
    }

    // play

    @Test
    public void playReportsBufferingPreparedEventsAndErrors() throws IOException {
        play(sound);
        // The list fixes the exact order in which raw events and named callbacks arrive for the
        // WAV. A file that does not exist ends in onError -1010.
        assertEquals(Arrays.asList("0x102", "0x103", "onBufferingStart", "0x10d", "0x10e", "0x111", "0x103",
                "onBufferingEnd", "0x104", "onPrepared", "0x104"), surface.calls);
        assertTrue(Commands.isPlaying());
        Commands.play(new File(folder.getRoot(), "missing.wav").getPath(), null, false, 0);
        assertEquals("onError -1010", last());
    }

    @Test
    public void bufferingStartsBelowTwentyAndEndsOnlyAtHundred() throws IOException {
        init();
        // 50 as the first value starts nothing. 10 is below 20, so buffering starts, and 50 and 99
        // neither restart nor end it; only 100 ends it, once.
        send(MediaPlayer.Event.Buffering, 0, 50);
        assertEquals(0, count("onBufferingStart"));
        for (float percent : new float[]{10, 50, 99})
            send(MediaPlayer.Event.Buffering, 0, percent);
        assertEquals(1, count("onBufferingStart"));
        assertEquals(0, count("onBufferingEnd"));
        send(MediaPlayer.Event.Buffering, 0, 100);
        assertEquals(1, count("onBufferingEnd"));
    }

    @Test
    public void preparedOncePerMedia() throws IOException {
        play(sound);
        Commands.pause();
        Commands.resume();
        assertEquals(1, count("onPrepared"));
        Commands.play(sound, null, false, 0);
        assertEquals(2, count("onPrepared"));
    }

    @Test
    public void pauseAndSeekIgnoredWhileNotPausableOrSeekable() throws IOException {
        play(sound);
        // With zero arguments these events mark the media as neither pausable nor seekable. After
        // that, pause leaves it playing and seekTo leaves the position at 0.
        send(MediaPlayer.Event.PausableChanged, 0, 0);
        send(MediaPlayer.Event.SeekableChanged, 0, 0);
        Commands.pause();
        Commands.seekTo(250);
        assertTrue(Commands.isPlaying());
        assertEquals(0, Commands.getCurrentPosition());
    }

    @Test
    public void loadRejectsOtherMediaTypes() throws IOException {
        init();
        // An Integer is not a media kind load accepts, so it throws. play swallows that error
        // without any callback.
        assertThrows(IllegalArgumentException.class, () -> Commands.player.load(42, null, false, 0));
        Commands.play(42, null, false, 0);
        assertTrue(surface.calls.isEmpty());
    }

    @Test
    public void videoSizeReportedOncePerChange() throws IOException {
        play(picture);
        VideoLayoutListener listener = new VideoLayoutListener(Commands.player);
        // The 64x48 layout matches what play already reported, so it is not repeated. 0x0 reports
        // nothing, which leaves 32x24 as the only new entry.
        listener.onNewVideoLayout(null, 64, 48, 64, 48, 1, 1);
        listener.onNewVideoLayout(null, 0, 0, 0, 0, 1, 1);
        listener.onNewVideoLayout(null, 32, 24, 32, 24, 1, 1);
        assertEquals(Arrays.asList("onVideoSizeChanged 64x48", "onVideoSizeChanged 32x24"),
                surface.calls.subList(surface.calls.size() - 2, surface.calls.size()));
        assertEquals(1, count("onVideoSizeChanged 64x48"));
    }

    // pause, resume, isPlaying, stop

    @Test
    public void pauseResumeAndStop() throws IOException {
        play(sound);
        Commands.pause();
        assertFalse(Commands.isPlaying());
        Commands.resume();
        assertTrue(Commands.isPlaying());
        Commands.seekTo(250);
        Commands.stop();
        assertFalse(Commands.isPlaying());
        assertEquals(0, Commands.getCurrentPosition());
        // stop resets the position to 0 despite the seek to 250, and event 0x106 is the last
        // entry.
        assertEquals("0x106", last());
    }

    // seekTo, getCurrentPosition, getDuration, onCompletion

    @Test
    public void seekToTheEndCompletes() throws IOException {
        play(sound);
        assertEquals(500, Commands.getDuration());
        // Seeking to the middle gives no onCompletion; seeking to the full 500 ms makes it the
        // last callback.
        Commands.seekTo(250);
        assertEquals(250, Commands.getCurrentPosition());
        assertEquals(0, count("onCompletion"));
        Commands.seekTo(500);
        assertEquals("onCompletion", last());
    }

    /** Clears the player's selection, then selects track 0 through the command. */
    private static void assertSelects(String track, IntConsumer select) {
        // Setting -1 first means the 0 read afterwards can only come from the command under test.
        ReflectionHelpers.setField(Commands.player.mediaPlayer, track, -1);
        select.accept(0);
        assertEquals(0, field(Commands.player.mediaPlayer, track));
    }

    // audio tracks

    @Test
    public void audioTracksListedAndSelected() throws IOException {
        play(sound);
        Map<Integer, String> tracks = Commands.getAudioTracks();
        assertEquals(Collections.singleton(0), tracks.keySet());
        assertTrue(tracks.get(0).startsWith("PCM_SIGNED 8000.0 Hz, 16 bit, mono"));
        assertSelects("audioTrack", Commands::setAudioTrack);
    }

    // subtitle tracks

    @Test
    public void subtitlesFromPlayListedAndSelected() throws IOException {
        init();
        Commands.play(sound, Uri.fromFile(folder.newFile("subs.srt")), false, 0);
        assertEquals(Collections.singletonMap(0, "subs.srt"), Commands.getSpuTracks());
        assertSelects("spuTrack", Commands::setSpuTrack);
    }

    // rate, equalizer, size, release

    @Test
    public void setRateIsKept() throws IOException {
        init();
        Commands.setRate(1.5f);
        assertEquals(1.5f, Commands.getRate(), 0f);
    }

    @Test
    public void setEqualizerGivesPreampThenBands() throws IOException {
        init();
        // Eleven values: the first becomes the preamp and the next ten the band amplitudes, in
        // order.
        float[] bands = {2f, 1f, 1f, 0f, 0f, -1f, -1f, 0f, 0f, 1f, 3f};
        Commands.setEqualizer(bands);
        MediaPlayer.Equalizer equalizer = (MediaPlayer.Equalizer) field(Commands.player.mediaPlayer, "equalizer");
        assertEquals(2f, equalizer.preAmp, 0f);
        assertArrayEquals(Arrays.copyOfRange(bands, 1, 11), equalizer.amps, 0f);
    }

    @Test
    public void updateSizeFitsTheVideoToTheWindow() throws IOException {
        init();
        MediaPlayer mediaPlayer = Commands.player.mediaPlayer;
        mediaPlayer.setAspectRatio("4:3");
        mediaPlayer.setScale(2f);
        // Fitting to the window clears the earlier aspect ratio, puts the scale back to 0 and
        // hands the window size to the video output.
        Commands.updateSize(1280, 720);
        assertNull(field(mediaPlayer, "aspectRatio"));
        assertEquals(0f, field(mediaPlayer, "scale"));
        assertEquals(1280, field(mediaPlayer.getVLCVout(), "windowWidth"));
        assertEquals(720, field(mediaPlayer.getVLCVout(), "windowHeight"));
    }

    @Test
    public void releaseStopsTheEvents() throws IOException {
        play(sound);
        surface.calls.clear();
        // After release, resume gives no callback, so no events reach the surface.
        Commands.release();
        Commands.resume();
        assertTrue(surface.calls.isEmpty());
    }
}
