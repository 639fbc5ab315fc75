package com.cyvilia.app.ui.player

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.MediaRepository
import com.cyvilia.app.ui.theme.CyviLiaRed
import org.videolan.libvlc.MediaPlayer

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
    var streamUrl by remember { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var isLive by remember { mutableStateOf(false) }
    var catalogItem by remember { mutableStateOf<CatalogItem?>(null) }

    var forceTranscodeTried by remember { mutableStateOf(false) }
    var retrying by remember { mutableStateOf(false) }
    // Keyed on the content so each new item or episode starts with this flag cleared. The other
    // flags are not keyed and carry over.
    var liveUseVlc by remember(contentId, episodeId) { mutableStateOf(false) }

    LaunchedEffect(contentId, episodeId) {
        try {
            val item = repo.getItem(contentId)
            catalogItem = item
            val episode = if (episodeId != null && item != null) {
                item.episodes?.firstOrNull { it.id == episodeId }
            } else null
            // Computed before the null check, so a missing item leaves isLive false.
            isLive = item?.isLiveTv() == true
            title = when {
                item?.isLiveTv() == true -> "TV en directo · ${item.title}"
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
                loadError = if (item.isLiveTv()) {
                    "No se pudo abrir el canal. Comprueba Live TV en Jellyfin y que el sintonizador esté activo."
                } else {
                    "No hay URL de reproducción"
                }
            } else {
                // Set before streamUrl so the first composition that has a URL already routes live
                // items to VLC.
                if (item.isLiveTv()) liveUseVlc = true
                streamUrl = url
            }
        } catch (e: Exception) {
            // The exception message is shown to the user as-is. The fixed text is used only when
            // the message is null.
            loadError = e.message ?: "Error al preparar el vídeo"
        }
    }

    val onStreamError: (String) -> Unit = { message ->
        val errLower = message.lowercase()
        val isBlackScreen = errLower.contains("pantalla negra") ||
            errLower.contains("black screen")
        val isUnsupported = errLower.contains("unsupported") ||
            errLower.contains("mp3mpeg") || errLower.contains("mp3float")
        val shouldRetry = (isUnsupported || isBlackScreen) && !forceTranscodeTried

        if (shouldRetry) {
            Log.w(PLAYER_TAG, "Retrying with audio transcode (black=$isBlackScreen)")
            // Setting both flags starts the retry effect below. Clearing streamUrl drops the
            // current player for the spinner, and clearing loadError keeps the error branch from
            // hiding that spinner.
            forceTranscodeTried = true
            retrying = true
            streamUrl = null
            loadError = null
        } else {
            loadError = when {
                isBlackScreen ->
                    "Pantalla negra tras los reintentos. El formato MPEG es compatible con VLC, " +
                        "pero este canal puede no tener vídeo válido. Prueba otro canal o comprueba Jellyfin."
                isUnsupported ->
                    "No se pudo reproducir este canal (audio MPEG). " +
                        "Instala VLC desde Play Store o activa FFmpeg en Jellyfin."
                else -> message
            }
        }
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
            val url = repo.resolveStreamUrl(item, episodeId, forceAudioTranscode = true)
            if (url.isBlank()) {
                loadError = if (item.isLiveTv()) {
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
            loadError = e.message ?: if (item.isLiveTv()) {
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
            onPlayerReady = onVlcReady,
            onBack = onBack,
            onErr = onStreamError,
            onBlack = {
                Log.w(PLAYER_TAG, "VLC black screen — escalating via onErr")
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
            onErr = onStreamError,
            onBlack = {
                Log.w(PLAYER_TAG, "Exo Live TV black screen — escalating via onErr")
                onStreamError("Pantalla negra en ExoPlayer")
            }
        )
    }
}
