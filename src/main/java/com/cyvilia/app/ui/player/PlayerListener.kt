/*
 * Copies ExoPlayer callbacks into MutableState holders supplied by the caller, so composables
 * reading them recompose. Errors are turned into a message by friendlyPlaybackError and passed to
 * onPlaybackError. streamUrl is used only in log output.
 */
package com.cyvilia.app.ui.player

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class PlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
    private val reachedReadyState: MutableState<Boolean>,
    private val streamUrl: String,
    private val hasFirstFrameState: MutableState<Boolean>,
    private val hasVideoTrackState: MutableState<Boolean>,
    private val onPlaybackError: (String) -> Unit,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering is true only in STATE_BUFFERING, and every other state clears it.
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // Once set, this flag stays true; nothing here ever resets it.
            reachedReadyState.value = true
        }
    }

    override fun onRenderedFirstFrame() {
        hasFirstFrameState.value = true
        // A rendered frame clears buffering in case no later state change arrives to do so.
        isBufferingState.value = false
        Log.d(PLAYER_TAG, "Exo onRenderedFirstFrame url=$streamUrl")
    }

    override fun onTracksChanged(tracks: Tracks) {
        var hasVideo = false
        for (group in tracks.groups) {
            // Only a selected video group counts. An audio-only stream, or video that is present
            // but not selected, leaves hasVideo false.
            if (group.type == C.TRACK_TYPE_VIDEO && group.isSelected) {
                hasVideo = true
                break
            }
        }
        hasVideoTrackState.value = hasVideo
        Log.d(PLAYER_TAG, "Exo tracksChanged hasVideo=$hasVideo")
    }

    override fun onPlayerError(error: PlaybackException) {
        onPlaybackError(friendlyPlaybackError(error))
    }
}
