/*
 * Last-known video dimensions; height starts at -1, so the first positive reported size counts as
 * a change.
 */
package app.vlc;

public final class VideoSize {

    public int width;
    public int height;

    {
        height = -1;
    }
}
