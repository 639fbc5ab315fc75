/*
 * Gets resume items from the jellyfin client, requested with the argument 24.
 */
package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem

private suspend fun MediaRepository.fetchResumeItems(): List<JellyfinItem> =
    jellyfin.getResumeItems(24)
