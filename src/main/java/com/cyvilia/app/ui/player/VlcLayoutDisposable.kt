/*
 * Undoes a VLC layout effect. It sets the shared cancelled flag, removes both layout listeners and
 * clears their refs, then calls stopAndDetach on the player.
 */
package com.cyvilia.app.ui.player

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

internal class VlcLayoutDisposable(
    private val cancelled: Ref.BooleanRef,
    private val layoutListener: Ref.ObjectRef<View.OnLayoutChangeListener?>,
    private val globalLayoutListener: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>,
    private val layout: VLCVideoLayout,
    private val mediaPlayer: MediaPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        // The Ref is shared, so anything holding the same flag sees the cancellation.
        cancelled.element = true
        layoutListener.element?.let { layout.removeOnLayoutChangeListener(it) }
        layoutListener.element = null
        globalLayoutListener.element?.let {
            // Removing a listener from a dead ViewTreeObserver throws IllegalStateException, so
            // that call is skipped when the observer is no longer alive.
            if (layout.viewTreeObserver.isAlive) {
                layout.viewTreeObserver.removeOnGlobalLayoutListener(it)
            }
        }
        globalLayoutListener.element = null
        mediaPlayer.stopAndDetach()
    }
}
