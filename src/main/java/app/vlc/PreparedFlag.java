/*
 * One-shot marker that lets PlayerEventListener send onPrepared only once per flag.
 */
package app.vlc;

public final class PreparedFlag {

    public boolean notified;
}
