package util;

import android.os.Build;

public final class AudioOutputSelector {

    /**
     * AudioTrack where OpenSL ES is missing (before API 9), OpenSL ES on devices known to need
     * it, no preference otherwise.
     */
    public static AudioOutput select() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return AudioOutput.AUDIOTRACK;
        if ("Amazon".equals(Build.MANUFACTURER))
            return AudioOutput.OPENSLES;
        return AudioOutput.ANY;
    }
}
