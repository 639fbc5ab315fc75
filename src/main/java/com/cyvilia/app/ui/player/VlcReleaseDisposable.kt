/*
 * Stops, detaches and releases a libVLC MediaPlayer, then releases the LibVLC instance, swallowing
 * any exceptions.
 */
package com.cyvilia.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcReleaseDisposable(
    private val mediaPlayer: MediaPlayer,
    private val libVlc: LibVLC,
) : DisposableEffectResult {

    override fun dispose() {
        try {
            mediaPlayer.stop()
            mediaPlayer.detachViews()
            mediaPlayer.release()
        } catch (_: Exception) {}
        // This has its own try, so LibVLC is still released even if the player teardown throws.
        try {
            libVlc.release()
        } catch (_: Exception) {}
    }
}
