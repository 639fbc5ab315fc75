/*
 * Stand-in for libVLC's MediaPlayer on the JVM (tests and the start only). It renders nothing:
 * play() opens the media's URL over HTTP on a background thread and reports Playing and a video
 * output when the stream answers, EncounteredError when it does not. Events arrive on the main
 * thread, as with the real library; their type numbers equal the real constants.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = (width, height) -> { };
    private volatile EventListener listener;
    private IMedia media;
    private volatile boolean playing;
    private volatile boolean released;
    private boolean opening;
    private boolean opened;
    private int generation;

    /**
     * The libVlc argument is ignored here, while the real constructor creates a native player from
     * that instance.
     */
    public MediaPlayer(ILibVLC libVlc) {
    }

    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int Vout = 274;
        public static final int ESAdded = 276;

        protected Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }

        public int getEsChangedID() {
            return 0;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(IMedia media) {
        this.media = media;
        generation++;
        opened = false;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /**
     * This does nothing in this stub, so nothing is ever drawn, while the real attachViews sets up
     * the layout's surfaces for video output.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized void play() {
        if (released || media == null || opening) return;
        if (opened) {
            playing = true;
            post(Event.Playing, 0, 0f);
            return;
        }
        opening = true;
        final int gen = generation;
        final String url = media.getUri().toString();
        new Thread(() -> open(url, gen), "vlc-stand-in").start();
    }

    /** Opens the stream; a stop or a new media since play() makes the result stale. */
    private void open(String url, int gen) {
        post(Event.Buffering, 0, 0f);
        boolean ok;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            try (InputStream in = c.getInputStream()) {
                ok = c.getResponseCode() / 100 == 2 && in.read(new byte[188]) > 0;
            }
        } catch (Exception e) {
            ok = false;
        }
        synchronized (this) {
            opening = false;
            if (gen != generation || released) return;
            // A failed open leaves opened false, so the next play() opens the URL again instead of
            // just reporting Playing.
            opened = ok;
            playing = ok;
        }
        if (ok) {
            post(Event.Buffering, 0, 100f);
            post(Event.Playing, 0, 0f);
            post(Event.Vout, 1, 0f);
        } else {
            post(Event.EncounteredError, 0, 0f);
        }
    }

    public synchronized void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused, 0, 0f);
    }

    public synchronized void stop() {
        generation++;
        opened = false;
        boolean was = playing;
        playing = false;
        if (was) post(Event.Stopped, 0, 0f);
    }

    public synchronized void release() {
        stop();
        released = true;
        listener = null;
    }

    private void post(int type, long arg1, float argf1) {
        final Event event = new Event(type, arg1, argf1);
        main.post(() -> {
            EventListener l = listener;
            if (l != null && !released) l.onEvent(event);
        });
    }
}
