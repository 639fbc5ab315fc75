/*
 * Saved playback position; getProgress returns position/duration clamped to 0–1, or 0 without a
 * positive duration.
 */
package com.cyvilia.app.data

data class ContinueWatchingEntry(
    val contentId: String,
    val episodeId: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
) {
    fun getProgress(): Float =
        if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
