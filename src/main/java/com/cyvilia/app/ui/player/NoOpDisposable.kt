/*
 * An effect result whose dispose does nothing, for effects without cleanup.
 */
package com.cyvilia.app.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
