/* Stand-in for libVLC on the JVM (tests and the start only): the media type a player plays. */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    void release();
}
