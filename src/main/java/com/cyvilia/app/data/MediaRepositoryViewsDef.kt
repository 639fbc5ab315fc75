package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem

/**
 * Any thrown failure returns an empty list, indistinguishable from having no views.
 */
internal suspend fun MediaRepository.loadUserViews(): List<JellyfinItem> {
    return try {
        jellyfin.getUserViews()
    } catch (_: Throwable) {
        emptyList()
    }
}
