/*
 * Removes its listener and then releases the ExoPlayer when the owning Compose effect is disposed.
 */
package com.cyvilia.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposableEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {

    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
