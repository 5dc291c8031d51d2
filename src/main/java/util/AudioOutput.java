package util;

public enum AudioOutput {
    OPENSLES,
    AUDIOTRACK,
    // no preference
    ANY
}
