/*
 * Runs full-screen landscape playback of one content item, optionally one episode, whose ids come
 * from the launching intent. It reads the saved resume position from ContinueWatchingStore and
 * passes it to the PlayerBootstrap composable. It then keeps whichever player that composable
 * reports, an ExoPlayer or a libVLC MediaPlayer, so lifecycle callbacks and remote-control keys
 * can drive it. Progress is written back from the periodic save callback, on close or back, and in
 * onDestroy.
 */
package com.cyvilia.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.OptIn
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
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
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.data.MediaRepository
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.theme.CyviLiaRed
import com.cyvilia.app.ui.theme.CyviLiaTheme
import kotlinx.coroutines.delay
import org.videolan.libvlc.MediaPlayer

class PlayerActivity : ComponentActivity() {

    /**
     * Empty when the intent has no content id, because the extra is read with orEmpty.
     */
    private var contentId: String = ""
    /**
     * Null for content without episodes; it is passed unchanged as part of every progress read and
     * save.
     */
    private var episodeId: String? = null
    /**
     * At most one of this and vlcPlayer is set, because each creation callback clears the other;
     * onKeyDown relies on this by checking vlcPlayer first.
     */
    private var player: ExoPlayer? = null
    private var vlcPlayer: MediaPlayer? = null

    companion object {
        const val EXTRA_CONTENT_ID = "content_id"
        const val EXTRA_EPISODE_ID = "episode_id"

        /**
         * FLAG_ACTIVITY_NEW_TASK is added only for a non-Activity context such as the application
         * context, which Android requires to start an activity from outside a task. A null episode
         * id is left out, so getStringExtra later returns null.
         */
        fun start(context: Context, contentId: String, episodeId: String?) {
            val intent = Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_CONTENT_ID, contentId)
                if (episodeId != null) putExtra(EXTRA_EPISODE_ID, episodeId)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Sensor landscape allows either landscape direction but never portrait.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        contentId = intent.getStringExtra(EXTRA_CONTENT_ID).orEmpty()
        episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)

        val cwStore = ContinueWatchingStore(this)
        // With no saved entry the lookup yields null, so playback starts at 0 ms.
        val progressEntry = cwStore.getProgress(contentId, episodeId)
        val startPos = progressEntry?.positionMs ?: 0L

        setContent {
            CyviLiaTheme {
                // The save callback writes only when the duration is above 0, so an entry is never
                // stored without a usable duration.
                PlayerBootstrap(
                    contentId = contentId,
                    episodeId = episodeId,
                    startPositionMs = startPos,
                    onPlayerReady = { exoPlayer ->
                        player = exoPlayer
                        vlcPlayer = null
                    },
                    onVlcReady = { mp ->
                        vlcPlayer = mp
                        player = null
                    },
                    onProgress = { pos, dur ->
                        if (dur > 0) cwStore.saveProgress(contentId, episodeId, pos, dur)
                    },
                    onBack = {
                        saveAndFinish(cwStore)
                    },
                )
            }
        }
    }

    /**
     * Only an ExoPlayer's position is saved here. Exceptions from the player are swallowed, so
     * finish always runs.
     */
    private fun saveAndFinish(cwStore: ContinueWatchingStore) {
        player?.let { p ->
            try {
                // ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative, so
                // this check skips saving in that case.
                if (p.duration > 0) {
                    cwStore.saveProgress(contentId, episodeId, p.currentPosition, p.duration)
                }
            } catch (_: Exception) {}
        }
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Each pause has its own try, so a failure in one does not skip the other.
        try { player?.pause() } catch (_: Exception) {}
        try { vlcPlayer?.pause() } catch (_: Exception) {}
    }

    override fun onDestroy() {
        val p = player
        // The field is cleared before release, so nothing else in the activity reaches the
        // released instance.
        player = null
        if (p != null) {
            val cwStore = ContinueWatchingStore(this)
            try {
                if (p.duration > 0) {
                    // Progress is saved before release, while position and duration can still be
                    // read.
                    cwStore.saveProgress(contentId, episodeId, p.currentPosition, p.duration)
                }
            } catch (_: Exception) {}
            try { p.release() } catch (_: Exception) {}
        }
        // The VLC player is only dropped here. It is not stopped or released in this method.
        vlcPlayer = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When VLC is active, only play, pause and back are handled. D-pad left and right and the
        // other keys go to the default handling, so there is no seeking on this path.
        val vlc = vlcPlayer
        if (vlc != null) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, -> {
                    if (vlc.isPlaying) vlc.pause() else vlc.play()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> { vlc.play(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { vlc.pause(); return true }
                KeyEvent.KEYCODE_BACK -> {
                    saveAndFinish(ContinueWatchingStore(this))
                    return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }
        // With no player yet, every key, including back, gets the default handling.
        val p = player ?: return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            -> {
                if (p.isPlaying) p.pause() else p.play()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { p.play(); true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { p.pause(); true }
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            -> {
                // For example, at 4,000 ms a rewind goes to 0 instead of -6,000.
                p.seekTo((p.currentPosition - 10_000L).coerceAtLeast(0L))
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            -> {
                // An unknown duration (C.TIME_UNSET, as on a live channel) sets no cap.
                val dur = if (p.duration == C.TIME_UNSET) Long.MAX_VALUE else p.duration.coerceAtLeast(0L)
                // For example, at 95,000 ms with a 100,000 ms duration, the target is capped at
                // 100,000.
                p.seekTo((p.currentPosition + 10_000L).coerceAtMost(dur))
                true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Returning true consumes back, so the default back handling does not also run.
                saveAndFinish(ContinueWatchingStore(this))
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun hideSystemUi() {
        // Content is drawn behind the system bars. A swipe shows the bars briefly, and then they
        // hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

const val IPTV_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 VLC/3.0.20"
const val PLAYER_TAG = "CyviLiaPlayer"

// Loads the catalog item, resolves the stream URL, and picks between the VLC,
// ExoPlayer, loading and error views.
@Composable
internal fun PlayerBootstrap(
    contentId: String,
    episodeId: String?,
    startPositionMs: Long,
    onPlayerReady: (ExoPlayer) -> Unit,
    onVlcReady: (MediaPlayer) -> Unit,
    onProgress: (Long, Long) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val repo = remember { MediaRepository(context) }
    var title by remember { mutableStateOf("CyviLia") }
    val streamUrlState = remember { mutableStateOf<String?>(null) }
    var streamUrl by streamUrlState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    var isLive by remember { mutableStateOf(false) }
    val catalogItemState = remember { mutableStateOf<CatalogItem?>(null) }
    var catalogItem by catalogItemState

    val forceTranscodeTriedState = remember { mutableStateOf(false) }
    var forceTranscodeTried by forceTranscodeTriedState
    val retryingState = remember { mutableStateOf(false) }
    var retrying by retryingState
    // Keyed on the content so each new item or episode starts with this flag cleared. The other
    // flags are not keyed and carry over.
    val liveUseVlcState = remember(contentId, episodeId) { mutableStateOf(false) }
    var liveUseVlc by liveUseVlcState

    LaunchedEffect(contentId, episodeId) {
        try {
            val item = repo.getItem(contentId)
            catalogItem = item
            val episode = if (episodeId != null && item != null) {
                item.episodes.firstOrNull { it.id == episodeId }
            } else null
            // Computed before the null check, so a missing item leaves isLive false.
            isLive = item?.isLiveTv == true
            title = when {
                item?.isLiveTv == true -> "TV en directo · ${item.title}"
                // item is non-null here because episode is only looked up when item is non-null.
                episode != null -> "${item!!.title} · E${episode.episode} ${episode.title}"
                item != null -> item.title
                else -> "CyviLia"
            }
            if (item == null) {
                loadError = "Contenido no encontrado"
                return@LaunchedEffect
            }
            val url = repo.resolveStreamUrl(item, episodeId)
            if (url.isBlank()) {
                loadError = if (item.isLiveTv) {
                    "No se pudo abrir el canal. Comprueba Live TV en Jellyfin y que el sintonizador esté activo."
                } else {
                    "No hay URL de reproducción"
                }
            } else {
                // Set before streamUrl so the first composition that has a URL already routes live
                // items to VLC.
                if (item.isLiveTv) liveUseVlc = true
                streamUrl = url
            }
        } catch (e: Exception) {
            // The exception message is shown to the user as-is. The fixed text is used only when
            // the message is null.
            loadError = e.message ?: "Error al preparar el vídeo"
        }
    }

    // Each failure moves one step down the fallback ladder in handlePlaybackError.
    val onStreamError: (String) -> Unit = { message ->
        handlePlaybackError(
            repo, catalogItemState, liveUseVlcState, forceTranscodeTriedState, retryingState,
            streamUrlState, loadErrorState, message,
        )
    }

    // Re-resolves the stream with forced audio transcoding once a retry was requested.
    LaunchedEffect(forceTranscodeTried, retrying) {
        // This effect also restarts when retrying returns to false in the finally block. The guard
        // turns that restart into a no-op.
        if (!forceTranscodeTried || !retrying) return@LaunchedEffect
        val item = catalogItem
        if (item == null) {
            loadError = "Error de reproducción. El códec de audio o vídeo no es compatible."
            retrying = false
            return@LaunchedEffect
        }
        try {
            val url = repo.resolveStreamUrl(item, episodeId, forceTranscode = true)
            if (url.isBlank()) {
                loadError = if (item.isLiveTv) {
                    "No se pudo reproducir «${item.title}». El servidor no pudo convertir el audio MPEG/MP2 a AAC. " +
                        "Activa FFmpeg/transcodificación en Jellyfin y comprueba Live TV."
                } else {
                    "No se pudo convertir el vídeo. Prueba otro formato o revisa Jellyfin."
                }
            } else {
                streamUrl = url
            }
        } catch (e: Exception) {
            // A non-null exception message wins over the item-specific text, because the elvis
            // applies to the whole if expression.
            loadError = e.message ?: if (item.isLiveTv) {
                "No se pudo reproducir «${item.title}». Activa FFmpeg/transcodificación en Jellyfin " +
                    "para convertir audio MPEG/MP2 a AAC como respaldo."
            } else {
                "Error de reproducción. El códec de audio o vídeo no es compatible."
            }
        } finally {
            // The flag is cleared even after a failure or a blank URL, so the spinner never
            // outlives the attempt.
            retrying = false
        }
    }

    when {
        // An error takes priority over loading, so a failed retry replaces the spinner.
        loadError != null -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(loadError!!, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
        // Also checks retrying, because a new URL can land before the retry effect clears the
        // flag.
        streamUrl == null || retrying -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = CyviLiaRed)
        }
        // Non-live items and live items with liveUseVlc off both fall through to ExoPlayer.
        isLive && liveUseVlc -> VlcLivePlayerScreen(
            title = title,
            streamUrl = streamUrl!!,
            onVlcReady = onVlcReady,
            onBack = onBack,
            onPlaybackError = onStreamError,
            onBlackScreen = {
                Log.w(PLAYER_TAG, "VLC black screen — escalating via onPlaybackError")
                onStreamError("Pantalla negra en VLC")
            }
        )
        else -> PlayerScreen(
            title = title,
            streamUrl = streamUrl!!,
            startPositionMs = startPositionMs,
            isLive = isLive,
            onPlayerReady = onPlayerReady,
            onProgress = onProgress,
            onBack = onBack,
            onPlaybackError = onStreamError,
            onBlackScreen = {
                Log.w(PLAYER_TAG, "Exo Live TV black screen — escalating via onPlaybackError")
                onStreamError("Pantalla negra en ExoPlayer")
            }
        )
    }
}

private fun readTitle(title: MutableState<String>): String = title.value

private fun writeTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun readStreamUrl(streamUrl: MutableState<String?>): String? = streamUrl.value

private fun writeStreamUrl(streamUrl: MutableState<String?>, value: String?) {
    streamUrl.value = value
}

private fun readLoadError(loadError: MutableState<String?>): String? = loadError.value

private fun writeLoadError(loadError: MutableState<String?>, value: String?) {
    loadError.value = value
}

private fun readIsLive(isLive: MutableState<Boolean>): Boolean = isLive.value

private fun writeIsLive(isLive: MutableState<Boolean>, value: Boolean) {
    isLive.value = value
}

private fun readCatalogItem(catalogItem: MutableState<CatalogItem?>): CatalogItem? = catalogItem.value

private fun writeCatalogItem(catalogItem: MutableState<CatalogItem?>, value: CatalogItem?) {
    catalogItem.value = value
}

private fun readForceTranscodeTried(forceTranscodeTried: MutableState<Boolean>): Boolean =
    forceTranscodeTried.value

private fun writeForceTranscodeTried(forceTranscodeTried: MutableState<Boolean>, value: Boolean) {
    forceTranscodeTried.value = value
}

private fun readRetrying(retrying: MutableState<Boolean>): Boolean = retrying.value

private fun writeRetrying(retrying: MutableState<Boolean>, value: Boolean) {
    retrying.value = value
}

private fun readLiveUseVlc(liveUseVlc: MutableState<Boolean>): Boolean = liveUseVlc.value

private fun writeLiveUseVlc(liveUseVlc: MutableState<Boolean>, value: Boolean) {
    liveUseVlc.value = value
}

// Chooses the next playback fallback after a failure, or reports the error when none is left.
private fun handlePlaybackError(
    repository: MediaRepository,
    catalogItem: MutableState<CatalogItem?>,
    liveUseVlc: MutableState<Boolean>,
    forceTranscodeTried: MutableState<Boolean>,
    retrying: MutableState<Boolean>,
    streamUrl: MutableState<String?>,
    loadError: MutableState<String?>,
    message: String,
) {
    val item = readCatalogItem(catalogItem)
    // A null item counts as not live, fails the next check too, and ends with the plain message.
    if (item?.isLiveTv == true) {
        when {
            // The branches form a one-way ladder: VLC direct play, then Exo direct play, then Exo
            // with forced transcode, then VLC with forced transcode. Once both flags are true, the
            // next failure falls to else and reports the error, so retries are bounded.
            readLiveUseVlc(liveUseVlc) && !readForceTranscodeTried(forceTranscodeTried) -> {
                Log.w(PLAYER_TAG, "Live TV VLC DirectPlay failed → Exo+FFmpeg same URL: $message")
                writeLiveUseVlc(liveUseVlc, false)
            }
            // This branch is reached after the VLC step, which leaves forceTranscodeTried false.
            // Without Jellyfin, an Exo direct-play failure goes straight to the error.
            !readLiveUseVlc(liveUseVlc) && !readForceTranscodeTried(forceTranscodeTried) && repository.usingJellyfin -> {
                Log.w(PLAYER_TAG, "Live TV Exo DirectPlay failed → HLS force AAC: $message")
                writeForceTranscodeTried(forceTranscodeTried, true)
                writeLiveUseVlc(liveUseVlc, false)
                writeRetrying(retrying, true)
                // Only the transcode steps clear streamUrl. The player-switch steps keep the
                // current URL.
                writeStreamUrl(streamUrl, null)
            }
            !readLiveUseVlc(liveUseVlc) && readForceTranscodeTried(forceTranscodeTried) -> {
                Log.w(PLAYER_TAG, "Live TV Exo AAC HLS failed → LibVLC AAC: $message")
                writeLiveUseVlc(liveUseVlc, true)
            }
            else -> writeLoadError(
                loadError,
                "No se pudo reproducir «${item.title}». Probamos VLC y Exo con el stream directo " +
                    "(MPEG-2/MP2) y conversión HLS h264+AAC en Jellyfin. Activa FFmpeg/transcodificación " +
                    "en el servidor y comprueba el sintonizador Live TV.",
            )
        }
    } else if (item != null && repository.usingJellyfin && !readForceTranscodeTried(forceTranscodeTried)) {
        // Non-live items get one transcode retry on Jellyfin. The flag makes the next failure
        // report the error.
        writeForceTranscodeTried(forceTranscodeTried, true)
        writeRetrying(retrying, true)
        writeStreamUrl(streamUrl, null)
    } else {
        writeLoadError(loadError, message)
    }
}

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
        if (Log.isLoggable(PLAYER_TAG, Log.DEBUG)) {
            Log.d(PLAYER_TAG, "FfmpegLibrary.isAvailable=${FfmpegLibrary.isAvailable()}")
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
            .setUserAgent(IPTV_USER_AGENT)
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
                if (playbackState == Player.STATE_READY) { reachedReady = true; Log.d(PLAYER_TAG, "Exo Live TV ready") }
            }
            // hasVideoTrack is only ever set to true, by either a non-zero video size or a
            // supported video track group.
            override fun onVideoSizeChanged(videoSize: VideoSize) { if (videoSize.width > 0 && videoSize.height > 0) hasVideoTrack = true }
            override fun onRenderedFirstFrame() { hasFirstFrame = true; Log.d(PLAYER_TAG, "Exo Live TV first frame") }
            override fun onTracksChanged(tracks: Tracks) {
                if (tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }) hasVideoTrack = true
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(PLAYER_TAG, "Exo Live TV error: ${error.errorCodeName} (${error.errorCode})", error)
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
        onDispose { exoPlayer.removeListener(listener); exoPlayer.release() }
    }
    // Black-screen watchdog for live streams, reported at most once per stream through
    // blackNotified. It relaunches whenever a key changes. When reachedReady turns true, the
    // pending 10 s wait is cancelled and a 5 s grace period starts instead. A first frame cancels
    // the check at any point.
    LaunchedEffect(isLive, reachedReady, hasFirstFrame, streamUrl, blackNotified) {
        if (!isLive || blackNotified || hasFirstFrame) return@LaunchedEffect
        // Before READY, the black screen is reported only if the player is still buffering after
        // 10 s. An idle or errored player is left to onPlayerError instead.
        if (!reachedReady) { delay(10_000); if (!hasFirstFrame && !blackNotified && isBuffering) { Log.w(PLAYER_TAG, "Exo Live TV no frame after 10s buffering — black screen"); blackNotified = true; onBlackScreen() }; return@LaunchedEffect } else { delay(5_000) }
        if (!hasFirstFrame && !blackNotified) { Log.w(PLAYER_TAG, "Exo Live TV READY but no first frame (black) hasVideo=$hasVideoTrack"); blackNotified = true; onBlackScreen() }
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
        // because the overlay below replaces it.
        AndroidView(factory = { ctx -> (LayoutInflater.from(ctx).inflate(R.layout.player_view_surface, null) as PlayerView).apply { player = exoPlayer; useController = false; layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); setBackgroundColor(android.graphics.Color.BLACK); setShutterBackgroundColor(android.graphics.Color.BLACK); keepScreenOn = true } }, modifier = Modifier.fillMaxSize(), update = { it.player = exoPlayer })
        // This tap layer is drawn before the controls, so taps on the buttons and slider reach
        // them rather than toggling visibility.
        Box(modifier = Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { controlsVisible = !controlsVisible }))
        if (isBuffering) { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = CyviLiaRed) }
        if (controlsVisible) {
            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.85f)))))
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp).align(Alignment.TopStart), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(modifier = Modifier.size(44.dp).tvFocusBorder(CircleShape, interactionSource = backFocus).clip(CircleShape).background(Color.White.copy(alpha = 0.15f)).clickable(interactionSource = backFocus, indication = null, onClick = onBack), contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White) }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) { Text(title, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleLarge); if (isLive) Text("Reproductor: Exo", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium) }
            }
            // The live player state is read at click time rather than the isPlaying snapshot.
            Box(modifier = Modifier.align(Alignment.Center).size(72.dp).tvFocusBorder(CircleShape, interactionSource = playPauseFocus).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)).clickable(interactionSource = playPauseFocus, indication = null, onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play(); controlsVisible = true }), contentAlignment = Alignment.Center) { Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = "Reproducir o pausar", modifier = Modifier.size(40.dp), tint = Color.White) }
            Column(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The seek target is the fraction times the duration, for example 0.5 × 600_000 =
                // 300_000 ms. Clearing userSeeking afterwards lets polling resume. With no known
                // duration, the thumb resets to 0.
                if (isLive) { Text("● EN DIRECTO", color = CyviLiaRed, style = MaterialTheme.typography.labelLarge) } else { Slider(value = sliderPosition.coerceIn(0f, 1f), onValueChange = { userSeeking = true; sliderPosition = it; controlsVisible = true }, onValueChangeFinished = { if (duration > 0) { val target = (sliderPosition * duration).toLong(); exoPlayer.seekTo(target); position = target; sliderPosition = target.toFloat() / duration } else sliderPosition = 0f; userSeeking = false }, colors = SliderDefaults.colors(thumbColor = CyviLiaRed, activeTrackColor = CyviLiaRed, inactiveTrackColor = Color.White.copy(alpha = 0.3f))); Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(formatTime(position), color = Color.White, style = MaterialTheme.typography.bodyMedium); Text(formatTime(duration), color = Color.White, style = MaterialTheme.typography.bodyMedium) } }
            }
        }
    }
}

private var MutableState<Boolean>.controlsVisible: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isPlaying: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isBuffering: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableLongState.position: Long
    get() = longValue
    set(value) {
        longValue = value
    }

private var MutableLongState.duration: Long
    get() = longValue
    set(value) {
        longValue = value
    }

private var MutableFloatState.sliderPosition: Float
    get() = floatValue
    set(value) {
        floatValue = value
    }

private var MutableState<Boolean>.userSeeking: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.hasFirstFrame: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.hasVideoTrack: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.reachedReady: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.blackNotified: Boolean
    get() = value
    set(value) {
        this.value = value
    }

// Seeks to the fraction of the duration chosen on the slider and ends the user's seek.
private fun ExoPlayer.seekToSliderPosition(
    sliderPosition: MutableFloatState,
    duration: MutableLongState,
    position: MutableLongState,
    userSeeking: MutableState<Boolean>,
) {
    // The slider holds a fraction of the duration, e.g. 0.25 × 3_600_000 ms gives 900_000 ms.
    val target = (sliderPosition.sliderPosition * duration.value).toLong()
    seekTo(target)
    // Sets the shown position right away instead of waiting for the player to report it.
    position.value = target
    userSeeking.value = false
}

// Sets an explicit MIME type for HLS and MPEG-TS streams, judged from the URL's path and query.
@OptIn(UnstableApi::class)
private fun mediaItemForUrl(streamUrl: String): MediaItem {
    val lower = streamUrl.lowercase()
    // Drops the query and fragment so the endsWith tests see only the path, e.g.
    // "/a/b.m3u8?api_key=x" still ends with ".m3u8".
    val path = lower.substringBefore("?").substringBefore("#")
    val isHls =
        path.endsWith(".m3u8") ||
            lower.contains("master.m3u8") ||
            lower.contains("live.m3u8") ||
            lower.contains("main.m3u8") ||
            path.contains("/hls/") ||
            path.endsWith("/manifest") ||
            lower.contains("transcodingsubprotocol=hls") ||
            lower.contains("protocol=hls") ||
            (path.contains("/videos/") && (path.contains(".m3u8") || path.endsWith("/master")))
    // A URL matching both lists is treated as HLS, since this requires isHls to be false.
    val isMpegTs =
        !isHls && (
            path.endsWith(".ts") ||
                path.endsWith(".m2ts") ||
                path.endsWith(".mts") ||
                path.endsWith("/ts") ||
                path.contains("/ts/") ||
                lower.contains("mpegts") ||
                lower.contains("container=ts") ||
                lower.contains("output=ts") ||
                (lower.contains("static=true") && path.contains("/stream")) ||
                (path.endsWith("/stream") && lower.contains("static=true"))
        )

    return when {
        isHls ->
            MediaItem.Builder()
                .setUri(streamUrl)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
        isMpegTs ->
            MediaItem.Builder()
                .setUri(streamUrl)
                .setMimeType(MimeTypes.VIDEO_MP2T)
                .build()
        else -> MediaItem.fromUri(streamUrl)
    }
}

internal fun friendlyPlaybackError(error: PlaybackException): String {
    // Joins the cause's message and the error's own message, with null ones as empty, so keywords
    // are found in either.
    val detail = ((error.cause?.message ?: "") + " " + (error.message ?: "")).lowercase()
    return when {
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            "Error de red al reproducir. Comprueba la conexión con Jellyfin."
        // Order matters: HTTP codes are checked before the codec keywords, so a 404 whose message
        // also contains "mpeg" gets the HTTP text.
        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
            "403" in detail || "401" in detail || "404" in detail ->
            "Error de red/HTTP al reproducir. Comprueba ApiKey y que Jellyfin esté sirviendo el canal (no la URL M3U externa)."
        "audio" in detail || "ac3" in detail || "eac3" in detail || "mp2" in detail ||
            "mpga" in detail || "mpeg" in detail || "hevc" in detail || "h265" in detail ||
            "dts" in detail || "truehd" in detail || "decoder" in detail ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
            "Error de reproducción (códec). Se reintentará con VLC o conversión MPEG/MP2 → AAC en Jellyfin."
        else ->
            "Error de reproducción. Se reintentará con otro reproductor o HLS AAC en Jellyfin."
    }
}

internal fun formatTime(ms: Long): String {
    // Zero or negative input, such as an unknown time, shows as "0:00".
    if (ms <= 0) return "0:00"
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // 3_725_000 ms gives "1:02:05", and 125_000 ms gives "2:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
