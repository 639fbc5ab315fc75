package com.cyvilia.app.ui.player

import android.util.Log
import androidx.compose.runtime.MutableState
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.MediaRepository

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
                Log.w("CyviLiaPlayer", "Live TV VLC DirectPlay failed → Exo+FFmpeg same URL: $message")
                writeLiveUseVlc(liveUseVlc, false)
            }
            // This branch is reached after the VLC step, which leaves forceTranscodeTried false.
            // Without Jellyfin, an Exo direct-play failure goes straight to the error.
            !readLiveUseVlc(liveUseVlc) && !readForceTranscodeTried(forceTranscodeTried) && repository.usingJellyfin -> {
                Log.w("CyviLiaPlayer", "Live TV Exo DirectPlay failed → HLS force AAC: $message")
                writeForceTranscodeTried(forceTranscodeTried, true)
                writeLiveUseVlc(liveUseVlc, false)
                writeRetrying(retrying, true)
                // Only the transcode steps clear streamUrl. The player-switch steps keep the
                // current URL.
                writeStreamUrl(streamUrl, null)
            }
            !readLiveUseVlc(liveUseVlc) && readForceTranscodeTried(forceTranscodeTried) -> {
                Log.w("CyviLiaPlayer", "Live TV Exo AAC HLS failed → LibVLC AAC: $message")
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
