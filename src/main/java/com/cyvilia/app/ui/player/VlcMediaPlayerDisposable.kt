/*
 * On disposal, clears the MediaPlayer's event listener without stopping or releasing the player.
 */
package com.cyvilia.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import org.videolan.libvlc.MediaPlayer

internal class VlcMediaPlayerDisposable(private val mediaPlayer: MediaPlayer) :
    DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.setEventListener(null)
    }
}
