package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem
import kotlinx.coroutines.CancellationException

/**
 * Any thrown failure other than a cancellation returns an empty list, indistinguishable from
 * having no views.
 */
internal suspend fun MediaRepository.loadUserViews(): List<JellyfinItem> {
    return try {
        jellyfin.getUserViews()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
}
