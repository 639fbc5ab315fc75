/*
 * Plays a live stream URL with libVLC into a VLCVideoLayout hosted in an AndroidView, with
 * tap-toggled, auto-hiding controls drawn over it. The AndroidView update stores the layout in
 * videoLayout state. A keyed effect then waits for the layout to have a non-zero size, attaches
 * the player, builds a Media with options chosen from the URL, and starts playback. VLC events are
 * re-posted to the main thread and written into shared Compose flags (isPlaying, isBuffering,
 * reachedPlaying, hasVout, errorNotified). A watchdog reads those flags and, when no video output
 * appears, restarts playback once with software decoding before calling onBlackScreen. A final
 * effect releases the player and LibVLC when the screen leaves composition.
 */
package com.cyvilia.app.ui.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.theme.CyviLiaRed
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Live TV playback inside the app using libVLC rendered into a VLCVideoLayout.
 */
@Composable
fun VlcLivePlayerScreen(
    title: String,
    streamUrl: String,
    onVlcReady: (MediaPlayer) -> Unit,
    onBack: () -> Unit,
    onPlaybackError: (String) -> Unit = {},
    onBlackScreen: () -> Unit = { onPlaybackError("Pantalla negra en VLC") }
) {
    val context = LocalContext.current
    // Event callbacks are re-posted through this handler so that every Compose state write from
    // the listener happens on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var controlsVisible by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(true) }
    var videoLayout by remember { mutableStateOf<VLCVideoLayout?>(null) }
    // The states keyed on streamUrl are recreated with their initial values when the channel
    // changes. Each channel therefore gets its own error flag, one software-decode retry and a
    // fresh restart counter. The unkeyed states above keep their values across channels.
    var errorNotified by remember(streamUrl) { mutableStateOf(false) }
    var hasVout by remember(streamUrl) { mutableStateOf(false) }
    var reachedPlaying by remember(streamUrl) { mutableStateOf(false) }
    var softDecodeTried by remember(streamUrl) { mutableStateOf(false) }
    // Starts true; the watchdog sets it to false at most once per streamUrl, which changes the
    // playback effect's keys and restarts it without hardware decoding.
    var useHwDecoder by remember(streamUrl) { mutableStateOf(true) }
    // The value itself is never read; incrementing it only changes a key of the playback effect,
    // forcing a stop, detach and fresh start on the same URL.
    var restartToken by remember(streamUrl) { mutableStateOf(0) }

    // Created once for the lifetime of the composable, not per channel, and released last in the
    // Unit-keyed effect. These instance-wide options are repeated per media below with a ':'
    // prefix.
    val libVlc = remember {
        LibVLC(
            context.applicationContext,
            arrayListOf(
                "--network-caching=1500",
                "--live-caching=1500",
                "--file-caching=1500",
                "--http-reconnect",
                "--http-user-agent=$IPTV_USER_AGENT",
                "--aout=opensles",
                "--audio-time-stretch",
                "--vout=android_display",
                "--avcodec-hw=any",
                "--no-stats"
            )
        )
    }

    // A single player is reused for every channel and restart; startPlayback swaps in a new Media
    // each time instead of creating a new player.
    val mediaPlayer = remember { MediaPlayer(libVlc) }

    // Keyed on streamUrl too, so the listener writes to the current channel's state.
    DisposableEffect(mediaPlayer, streamUrl) {
        mediaPlayer.setEventListener { event ->
            mainHandler.post {
                when (event.type) {
                    MediaPlayer.Event.Playing -> {
                        isPlaying = true
                        isBuffering = false
                        reachedPlaying = true
                    }
                    MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> {
                        isPlaying = false
                        isBuffering = false
                    }
                    // The buffering percentage drives the spinner: 42f keeps it visible, and only
                    // 100f or more hides it.
                    MediaPlayer.Event.Buffering -> isBuffering = event.buffering < 100f
                    // A live stream reaching its end is shown as buffering; nothing here restarts
                    // it, so the watchdog decides what happens next.
                    MediaPlayer.Event.EndReached -> isBuffering = true
                    MediaPlayer.Event.EncounteredError -> {
                        Log.e(PLAYER_TAG, "VLC EncounteredError for $streamUrl")
                        // Reports at most once per streamUrl. Setting the flag also makes the
                        // watchdog stop escalating, so a VLC error never triggers a black-screen
                        // callback as well.
                        if (!errorNotified) {
                            errorNotified = true
                            onPlaybackError("No se pudo reproducir el canal con VLC. Se reintentará con ExoPlayer o HLS AAC en Jellyfin.")
                        }
                    }
                    MediaPlayer.Event.ESAdded -> {
                        Log.d(
                            PLAYER_TAG,
                            "VLC ESAdded type=${event.esChangedType} id=${event.esChangedID}"
                        )
                    }
                    MediaPlayer.Event.Vout -> {
                        // A Vout event with a count of zero is ignored, and hasVout is not cleared
                        // here; only a new playback start resets it.
                        if (event.voutCount > 0) {
                            hasVout = true
                            isBuffering = false
                            Log.d(PLAYER_TAG, "VLC Vout ready count=${event.voutCount}")
                        }
                    }
                }
            }
        }
        // Clearing the listener when the channel changes stops events from the old stream from
        // writing into the previous channel's keyed state before the new listener is installed.
        onDispose {
            try {
                mediaPlayer.setEventListener(null)
            } catch (_: Exception) {
            }
        }
    }

    // A change to any key disposes this effect first, which stops and detaches the player, and
    // then arms a new start. Keys change on a new layout, a new URL, a switch to software decoding
    // or a restartToken bump.
    DisposableEffect(mediaPlayer, videoLayout, streamUrl, useHwDecoder, restartToken) {
        // Until the AndroidView update has stored the layout, this effect does nothing; it runs
        // again once videoLayout is set.
        val layout = videoLayout ?: return@DisposableEffect onDispose { }

        var listener: View.OnLayoutChangeListener? = null
        var globalListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        // Set in onDispose; posted runnables and view listeners can still fire after disposal, so
        // each one checks this flag before touching the player.
        var cancelled = false

        fun startPlayback() {
            if (cancelled) return
            val w = layout.width
            val h = layout.height
            // This function is only reached through posted runnables, so the size is checked again
            // at run time rather than trusted from when the post was queued.
            if (w <= 0 || h <= 0) {
                Log.w(PLAYER_TAG, "VLC layout still zero size; waiting")
                return
            }

            try {
                // Detaches whatever a previous run of this effect attached before attaching to the
                // current layout.
                mediaPlayer.stopAndDetach()
                // Per libVLC's attachViews parameters, this passes no display manager, turns
                // subtitles off and renders through a TextureView.
                mediaPlayer.attachViews(layout, null, false, true)
                try {
                    // A failure here is only logged; playback still starts and the size is applied
                    // again after the next layout pass.
                    mediaPlayer.vlcVout.setWindowSize(w, h)
                } catch (e: Exception) {
                    Log.w(PLAYER_TAG, "setWindowSize failed", e)
                }
                layout.requestLayout()
                // Re-applies the window size after the requested layout pass, in case the measured
                // size changed in between.
                layout.post {
                    if (cancelled) return@post
                    val ww = layout.width
                    val hh = layout.height
                    if (ww > 0 && hh > 0) {
                        try {
                            mediaPlayer.vlcVout.setWindowSize(ww, hh)
                        } catch (_: Exception) {
                        }
                    }
                }

                // These options apply to this media only. The clock options set jitter and
                // synchronisation to zero for this live stream.
                Media(libVlc, Uri.parse(streamUrl)).apply {
                    setHWDecoderEnabled(useHwDecoder, false)
                    addOption(":network-caching=1500")
                    addOption(":live-caching=1500")
                    addOption(":file-caching=1500")
                    addOption(":http-reconnect")
                    addOption(":http-user-agent=$IPTV_USER_AGENT")
                    addOption(":clock-jitter=0")
                    addOption(":clock-synchro=0")
                    // The URL is classified case-insensitively, with the query and fragment
                    // stripped for the path checks. For example, ".../live/1.ts?token=x" looks
                    // like TS. ".../master.m3u8?api_key=k" is treated as HLS.
                    // ".../stream?static=true&protocol=hls" matches both tests, but the TS check
                    // wins, so no HLS demuxer is forced.
                    val lower = streamUrl.lowercase()
                    val pathOnly = lower.substringBefore("?").substringBefore("#")
                    val looksTs = pathOnly.endsWith(".ts") ||
                        pathOnly.endsWith("/ts") ||
                        lower.contains("output=ts") ||
                        lower.contains("mpegts") ||
                        (lower.contains("static=true") && pathOnly.contains("/stream"))
                    val isHls = !looksTs && (
                        pathOnly.endsWith(".m3u8") ||
                            lower.contains("master.m3u8") ||
                            lower.contains("transcodingsubprotocol=hls") ||
                            lower.contains("protocol=hls")
                        )
                    if (isHls) {
                        addOption(":demux=hls,any")
                    }
                    // The software-decoding path disables hardware decoding both through
                    // setHWDecoderEnabled above and through explicit media options.
                    if (!useHwDecoder) {
                        addOption(":avcodec-hw=none")
                        addOption(":no-hw-decoder")
                    }
                    // The player keeps its own reference once the media is assigned, so this
                    // function's reference is released right after.
                    mediaPlayer.media = this
                    release()
                }
                mediaPlayer.play()
                // Called on every start, including watchdog restarts, so the caller can receive
                // the same player instance more than once.
                onVlcReady(mediaPlayer)
                // This runs on the main thread and listener events are posted to it, so those
                // events are handled after this reset. The reset therefore cannot erase Playing or
                // Vout from the new start, and clearing the flags also re-arms the watchdog.
                hasVout = false
                reachedPlaying = false
                Log.d(PLAYER_TAG, "VLC playing Live TV hw=$useHwDecoder size=${w}x$h url=$streamUrl")
            } catch (e: Exception) {
                Log.e(PLAYER_TAG, "VLC start failed", e)
                if (!errorNotified) {
                    errorNotified = true
                    onPlaybackError(e.message ?: "Error al iniciar VLC")
                }
            }
        }

        // Playback starts only once the layout has a non-zero size.
        fun armWhenSized() {
            if (cancelled) return
            // Even when the layout is already sized, the start is posted rather than run inline,
            // so it runs outside the effect body and rechecks cancelled.
            if (layout.width > 0 && layout.height > 0) {
                layout.post { startPlayback() }
                return
            }
            // Two separate triggers are registered, a layout-change listener and a global-layout
            // listener; each one removes itself once it sees a non-zero size and then posts a
            // start.
            listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (cancelled) return@OnLayoutChangeListener
                if (layout.width > 0 && layout.height > 0) {
                    listener?.let { layout.removeOnLayoutChangeListener(it) }
                    listener = null
                    layout.post { startPlayback() }
                }
            }
            layout.addOnLayoutChangeListener(listener)
            val observer = layout.viewTreeObserver
            // A dead ViewTreeObserver cannot take listeners, so in that case only the
            // layout-change listener is registered.
            if (observer.isAlive) {
                globalListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (cancelled) return
                        if (layout.width > 0 && layout.height > 0) {
                            if (layout.viewTreeObserver.isAlive) {
                                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            }
                            globalListener = null
                            layout.post { startPlayback() }
                        }
                    }
                }
                observer.addOnGlobalLayoutListener(globalListener)
            }
            // Requests a layout pass so the listeners get a callback even if nothing else would
            // lay the view out again.
            layout.requestLayout()
        }

        armWhenSized()

        onDispose {
            // The flag is set first, so any start already posted turns into a no-op before the
            // listeners are removed and the player is stopped.
            cancelled = true
            listener?.let { layout.removeOnLayoutChangeListener(it) }
            listener = null
            globalListener?.let {
                val obs = layout.viewTreeObserver
                if (obs.isAlive) obs.removeOnGlobalLayoutListener(it)
            }
            globalListener = null
            mediaPlayer.stopAndDetach()
        }
    }

    // Keyed on Unit, so this disposes only when the screen leaves composition. Teardown runs in
    // order: clear the listener, stop, detach, release the player, then release LibVLC, which the
    // player was created from. Each step is isolated so a failure does not skip the rest.
    DisposableEffect(Unit) {
        onDispose {
            try {
                mediaPlayer.setEventListener(null)
            } catch (_: Exception) {
            }
            try {
                mediaPlayer.stop()
            } catch (_: Exception) {
            }
            try {
                mediaPlayer.detachViews()
            } catch (_: Exception) {
            }
            try {
                mediaPlayer.release()
            } catch (_: Exception) {
            }
            try {
                libVlc.release()
            } catch (_: Exception) {
            }
        }
    }

    // Without video output: retry once with software decoding, then report a black screen.
    LaunchedEffect(reachedPlaying, hasVout, streamUrl, softDecodeTried, errorNotified) {
        // Any key change cancels a pending delay and restarts this check, so the timers are
        // measured from the latest change in playback state.
        if (errorNotified || hasVout) return@LaunchedEffect
        if (!reachedPlaying) {
            // Before the player reports Playing, the check waits 8 s and escalates only if it is
            // still buffering; a paused or stopped player is left alone. In the first case the
            // retry flag is set, hardware decoding is turned off and restartToken is bumped. If
            // the retry also produces no Vout within 8 s, onBlackScreen is called.
            delay(8000)
            if (!hasVout && !errorNotified && isBuffering) {
                Log.w(PLAYER_TAG, "VLC no Vout after 8s buffering — escalating")
                if (!softDecodeTried) {
                    softDecodeTried = true
                    useHwDecoder = false
                    restartToken += 1
                } else {
                    errorNotified = true
                    onBlackScreen()
                }
            }
        } else {
            // Once Playing has been reached, a shorter 3.5 s wait applies and the buffering state
            // is not checked, since audio can play while no video output exists.
            delay(3500)
            if (!hasVout && !errorNotified) {
                Log.w(PLAYER_TAG, "VLC Playing but no Vout (black screen) hw=$useHwDecoder")
                if (!softDecodeTried) {
                    softDecodeTried = true
                    useHwDecoder = false
                    restartToken += 1
                } else {
                    errorNotified = true
                    onBlackScreen()
                }
            }
        }
    }

    // Controls hide 4 s after they are shown while playing. Toggling them or a play/pause state
    // change restarts the timer, and a paused player keeps them on screen.
    LaunchedEffect(controlsVisible, isPlaying) {
        if (controlsVisible && isPlaying) {
            delay(4000)
            controlsVisible = false
        }
    }

    val backFocus = rememberFocusSource()
    val playFocus = rememberFocusSource()

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory creates the video layout once; update hands that view to Compose state,
        // which is what triggers the playback effect.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VLCVideoLayout(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    keepScreenOn = true
                    setBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            update = { layout ->
                if (videoLayout !== layout) {
                    // Assigned only when the view instance differs, so later updates do not write
                    // the same layout into state again.
                    videoLayout = layout
                }
            }
        )

        // A transparent full-screen tap target with no ripple toggles the controls. It is drawn
        // above the video and below the controls, so the buttons still receive their own clicks.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    controlsVisible = !controlsVisible
                }
        )

        // The spinner hides as soon as video output exists, even if buffering events are still
        // arriving.
        if (isBuffering && !hasVout) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = CyviLiaRed
            )
        }

        if (controlsVisible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.7f),
                                Color.Transparent,
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.85f)
                            )
                        )
                    )
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .align(Alignment.TopStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tvFocusBorder(CircleShape, interactionSource = backFocus)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.15f))
                        .clickable(interactionSource = backFocus, indication = null, onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = Color.White,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = "Reproductor: VLC",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(72.dp)
                    .tvFocusBorder(CircleShape, interactionSource = playFocus)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(interactionSource = playFocus, indication = null) {
                        // The action reads the player's own isPlaying rather than the Compose
                        // flag, which only changes once the Playing or Paused event is posted
                        // back.
                        if (mediaPlayer.isPlaying) {
                            mediaPlayer.pause()
                        } else {
                            mediaPlayer.play()
                        }
                        // Keeps the controls up; the auto-hide timer restarts when the resulting
                        // event changes isPlaying.
                        controlsVisible = true
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    "Reproducir o pausar",
                    modifier = Modifier.size(40.dp),
                    tint = Color.White
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                Text(
                    "● EN DIRECTO",
                    color = CyviLiaRed,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/** Stops the player and detaches its views, ignoring failures of either step. */
internal fun MediaPlayer.stopAndDetach() {
    // Stop and detach sit in separate try blocks, so detaching still runs when stop throws. This
    // helper runs both before each attach and when the playback effect is disposed.
    try {
        stop()
    } catch (_: Exception) {
    }
    try {
        detachViews()
    } catch (_: Exception) {
    }
}
