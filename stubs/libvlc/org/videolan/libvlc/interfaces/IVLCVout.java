/* Stand-in for libVLC on the JVM (tests and the start only): the video output, which renders nothing. */
package org.videolan.libvlc.interfaces;

public interface IVLCVout {
    void setWindowSize(int width, int height);
}
