/* Stand-in for libVLC on the JVM (tests and the start only): named by attachViews; the app passes null. */
package org.videolan.libvlc.util;

public class DisplayManager {
}
