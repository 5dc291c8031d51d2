// Plain stand-in for libVLC's Android layer (the real one drives a native engine that can't run
// here): only what the add-on calls.
package com.fenbemex.libs.libvlc;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.fenbemex.libs.libvlc.interfaces.IMedia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A media source: a file, or an open descriptor with the part of it to read. It decodes nothing;
 * opening it learns what libVLC would report: a sound that javax.sound.sampled reads gives its
 * length and one audio track, a picture that javax.imageio reads gives a video of its size.
 */
public class Media implements IMedia {

    final List<String> options = new ArrayList<>();
    boolean hwDecoderEnabled;
    boolean hwDecoderForced;
    EventListener eventListener;

    private File file;
    private FileDescriptor fd;
    private long offset;
    private long count = -1;

    // What opening found
    long length = -1;
    String audioFormat;
    int width;
    int height;

    public Media(LibVLC libVLC, String path) {
        file = new File(path);
    }

    public Media(LibVLC libVLC, Uri uri) {
        // Only local files can be read here
        if (uri.getScheme() == null || uri.getScheme().equals("file"))
            file = new File(uri.getPath());
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        this.fd = fd;
    }

    public Media(LibVLC libVLC, AssetFileDescriptor afd) {
        fd = afd.getFileDescriptor();
        offset = afd.getStartOffset();
        count = afd.getDeclaredLength();
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void release() {
        // a player that was given this media keeps it
    }

    /**
     * Reads the media; an IOException when it can't be read or is neither a sound nor a picture.
     */
    void open() throws IOException {
        byte[] data;
        if (file != null) {
            data = Files.readAllBytes(file.toPath());
        } else if (fd != null) {
            // The descriptor stays open: it is the caller's
            FileChannel channel = new FileInputStream(fd).getChannel().position(offset);
            InputStream in = Channels.newInputStream(channel);
            data = count < 0 ? in.readAllBytes() : in.readNBytes((int) count);
        } else {
            throw new IOException("no local file");
        }
        try (AudioInputStream sound = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))) {
            AudioFormat format = sound.getFormat();
            length = (long) (sound.getFrameLength() * 1000 / format.getFrameRate());
            audioFormat = format.toString();
            return;
        } catch (UnsupportedAudioFileException e) {
            // not a sound
        }
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(data));
        if (picture == null)
            throw new IOException("neither a sound nor a picture");
        length = 0;
        width = picture.getWidth();
        height = picture.getHeight();
    }
}
