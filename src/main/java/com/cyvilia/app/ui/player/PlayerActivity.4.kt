package com.cyvilia.app.ui.player

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.cyvilia.app.R
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.theme.CyviLiaRed
import kotlinx.coroutines.delay

private const val LOG_TAG = "CyviLiaPlayer"

@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    title: String, streamUrl: String, startPositionMs: Long, isLive: Boolean = false,
    onPlayerReady: (ExoPlayer) -> Unit, onProgress: (Long, Long) -> Unit, onBack: () -> Unit,
    onPlaybackError: (String) -> Unit = {}, onBlackScreen: () -> Unit = { onPlaybackError("Pantalla negra en ExoPlayer") }
) {
    val context = LocalContext.current
    var controlsVisible by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(true) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var sliderPosition by remember { mutableFloatStateOf(0f) }
    var userSeeking by remember { mutableStateOf(false) }
    // Keyed on streamUrl so the first-frame and black-screen flags start over for each new stream.
    var hasFirstFrame by remember(streamUrl) { mutableStateOf(false) }
    var hasVideoTrack by remember(streamUrl) { mutableStateOf(false) }
    var reachedReady by remember(streamUrl) { mutableStateOf(false) }
    var blackNotified by remember(streamUrl) { mutableStateOf(false) }
    // A new player is built whenever streamUrl or isLive changes, and the effects keyed on
    // exoPlayer restart with it.
    val exoPlayer = remember(streamUrl, isLive) {
        if (Log.isLoggable("CyviLiaPlayer", Log.DEBUG)) {
            Log.d("CyviLiaPlayer", "FfmpegLibrary.isAvailable=${FfmpegLibrary.isAvailable()}")
        }
        // Live buffering targets a 15–50 s buffer. Playback starts after 2.5 s is buffered and
        // resumes 5 s after a rebuffer.
        val loadControl = if (isLive) DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 2_500, 5_000)
            .build()
        else DefaultLoadControl.Builder().build()
        // Extension decoders such as FFmpeg are preferred over platform decoders when both can
        // play a format.
        val rendererFactory = DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 VLC/3.0.20")
            .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15_000).setReadTimeoutMs(30_000)
        val mediaSourceFactory = DefaultMediaSourceFactory(httpFactory)
        ExoPlayer.Builder(context).setRenderersFactory(rendererFactory).setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl).build().apply {
                setMediaItem(mediaItemForUrl(streamUrl)); prepare()
                // A start position of 0 or less plays from the default position.
                if (startPositionMs > 0) seekTo(startPositionMs); playWhenReady = true
            }
    }
    // onPlayerReady runs once per player instance. The listener is removed when that instance is
    // replaced or the screen leaves composition.
    DisposableEffect(exoPlayer) {
        onPlayerReady(exoPlayer)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playerIsPlaying: Boolean) { isPlaying = playerIsPlaying }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than BUFFERING, including IDLE and ENDED, hides the spinner.
                isBuffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) { reachedReady = true; Log.d(LOG_TAG, "Exo Live TV ready") }
            }
            // hasVideoTrack is only ever set to true, by either a non-zero video size or a
            // supported video track group.
            override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) { if (videoSize.width > 0 && videoSize.height > 0) hasVideoTrack = true }
            override fun onRenderedFirstFrame() { hasFirstFrame = true; Log.d(LOG_TAG, "Exo Live TV first frame") }
            override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {
                if (tracks.groups.any { it.type == androidx.media3.common.C.TRACK_TYPE_VIDEO && it.isSupported }) hasVideoTrack = true
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(LOG_TAG, "Exo Live TV error: ${error.errorCodeName} (${error.errorCode})", error)
                val cause = error.cause
                // Timeout and audio codes are matched before the HTTP cause, so they take priority
                // over the HTTP status message.
                val msg = when {
                    error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Timeout conectando con el servidor. Si la señal tarda en responder, prueba de nuevo. " + "Detalle: ${error.errorCodeName} (${error.errorCode})"
                    error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED || error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "Audio no disponible en este canal. Prueba otro canal o idioma. " + "Detalle: ${error.errorCodeName} (${error.errorCode})"
                    cause is HttpDataSource.InvalidResponseCodeException -> {
                        val code = cause.responseCode
                        when (code) {
                            403 -> "Acceso denegado por el servidor IPTV (HTTP 403). Prueba con otro operador."
                            404 -> "Canal no encontrado en el servidor (HTTP 404). El stream pudo haberse caído."
                            503 -> "El servidor IPTV está sobrecargado o no disponible (HTTP 503). Prueba más tarde."
                            else -> "Error HTTP $code del servidor IPTV. Detalle: ${error.errorCodeName}"
                        }
                    }
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "El formato del stream IPTV no está soportado por ExoPlayer."
                    else -> "La URL no reprodujo como streaming. Prueba otra fuente. ${error.errorCodeName}"
                }
                onPlaybackError(msg)
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }
    // Black-screen watchdog for live streams, reported at most once per stream through
    // blackNotified. It relaunches whenever a key changes. When reachedReady turns true, the
    // pending 10 s wait is cancelled and a 5 s grace period starts instead. A first frame cancels
    // the check at any point.
    LaunchedEffect(isLive, reachedReady, hasFirstFrame, streamUrl, blackNotified) {
        if (!isLive || blackNotified || hasFirstFrame) return@LaunchedEffect
        // Before READY, the black screen is reported only if the player is still buffering after
        // 10 s. An idle or errored player is left to onPlayerError instead.
        if (!reachedReady) { delay(10_000); if (!hasFirstFrame && !blackNotified && isBuffering) { Log.w(LOG_TAG, "Exo Live TV no frame after 10s buffering — black screen"); blackNotified = true; onBlackScreen() }; return@LaunchedEffect } else { delay(5_000) }
        if (!hasFirstFrame && !blackNotified) { Log.w(LOG_TAG, "Exo Live TV READY but no first frame (black) hasVideo=$hasVideoTrack"); blackNotified = true; onBlackScreen() }
    }
    // Polls every 500 ms. Duration can be negative while unknown, so both values are floored at 0,
    // and progress is reported only once duration > 0. For example, 30_000 of 120_000 ms gives a
    // slider value of 0.25. Polling pauses while the user drags, so the thumb does not jump back.
    LaunchedEffect(exoPlayer) { while (true) { if (!userSeeking) { position = exoPlayer.currentPosition.coerceAtLeast(0L); duration = exoPlayer.duration.coerceAtLeast(0L); if (duration > 0) { sliderPosition = position.toFloat() / duration; onProgress(position, duration) } }; delay(500) } }
    // Controls auto-hide 4 s after being shown while playing. Pausing keeps them on screen, and
    // any change of either key restarts the timer.
    LaunchedEffect(controlsVisible, isPlaying) { if (controlsVisible && isPlaying) { delay(4000); controlsVisible = false } }
    val backFocus = rememberFocusSource()
    val playPauseFocus = rememberFocusSource()
    Box(modifier = Modifier.fillMaxSize()) {
        // update rebinds the view when the player instance changes. The built-in controller is off
        // because the overlay below replaces it, and -1 means MATCH_PARENT.
        AndroidView(factory = { ctx -> (LayoutInflater.from(ctx).inflate(R.layout.player_view_surface, null) as PlayerView).apply { player = exoPlayer; useController = false; layoutParams = ViewGroup.LayoutParams(-1, -1); setBackgroundColor(android.graphics.Color.BLACK); setShutterBackgroundColor(android.graphics.Color.BLACK); keepScreenOn = true } }, modifier = Modifier.fillMaxSize(), update = { it.player = exoPlayer })
        // This tap layer is drawn before the controls, so taps on the buttons and slider reach
        // them rather than toggling visibility.
        Box(modifier = Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { controlsVisible = !controlsVisible }))
        if (isBuffering) { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = CyviLiaRed) }
        if (controlsVisible) {
            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.85f)))))
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp).align(Alignment.TopStart), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(modifier = Modifier.size(44.dp).tvFocusBorder(CircleShape, focusSource = backFocus).clip(CircleShape).background(Color.White.copy(alpha = 0.15f)).clickable(interactionSource = backFocus, indication = null, onClick = onBack), contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White) }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) { Text(title, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleLarge); if (isLive) Text("Reproductor: Exo", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium) }
            }
            // The live player state is read at click time rather than the isPlaying snapshot.
            Box(modifier = Modifier.align(Alignment.Center).size(72.dp).tvFocusBorder(CircleShape, focusSource = playPauseFocus).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)).clickable(interactionSource = playPauseFocus, indication = null, onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play(); controlsVisible = true }), contentAlignment = Alignment.Center) { Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = "Reproducir o pausar", modifier = Modifier.size(40.dp), tint = Color.White) }
            Column(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The seek target is the fraction times the duration, for example 0.5 × 600_000 =
                // 300_000 ms. Clearing userSeeking afterwards lets polling resume. With no known
                // duration, the thumb resets to 0.
                if (isLive) { Text("● EN DIRECTO", color = CyviLiaRed, style = MaterialTheme.typography.labelLarge) } else { Slider(value = sliderPosition.coerceIn(0f, 1f), onValueChange = { userSeeking = true; sliderPosition = it; controlsVisible = true }, onValueChangeFinished = { if (duration > 0) { val target = (sliderPosition * duration).toLong(); exoPlayer.seekTo(target); position = target; sliderPosition = target.toFloat() / duration } else sliderPosition = 0f; userSeeking = false }, colors = SliderDefaults.colors(thumbColor = CyviLiaRed, activeTrackColor = CyviLiaRed, inactiveTrackColor = Color.White.copy(alpha = 0.3f))); Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(formatTime(position), color = Color.White, style = MaterialTheme.typography.bodyMedium); Text(formatTime(duration), color = Color.White, style = MaterialTheme.typography.bodyMedium) } }
            }
        }
    }
}
