/*
 * Media-level listener that load attaches to each Media it creates; its handler ignores every
 * event.
 */
package app.vlc;

import com.fenbemex.libs.libvlc.interfaces.AbstractVLCEvent;
import com.fenbemex.libs.libvlc.interfaces.IMedia;

public final class MediaEventListener implements IMedia.EventListener {

    @Override
    public final void onEvent(AbstractVLCEvent event) {
    }
}
