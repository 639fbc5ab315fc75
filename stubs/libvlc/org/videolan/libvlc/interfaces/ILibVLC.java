/* Stand-in for libVLC on the JVM (tests and the start only): the LibVLC instance type. */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
