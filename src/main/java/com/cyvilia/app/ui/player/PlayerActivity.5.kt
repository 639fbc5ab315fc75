package com.cyvilia.app.ui.player

import androidx.annotation.OptIn
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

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

private fun friendlyPlaybackError(error: PlaybackException): String {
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

private fun formatTime(ms: Long): String {
    // Zero or negative input, such as an unknown time, shows as "0:00".
    if (ms <= 0) return "0:00"
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // 3_725_000 ms gives "1:02:05", and 125_000 ms gives "2:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
