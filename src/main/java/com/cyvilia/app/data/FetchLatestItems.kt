/*
 * Gets the latest items from the jellyfin client, requested with 24.
 */
package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem

private suspend fun MediaRepository.fetchLatestItems(): List<JellyfinItem> =
    jellyfin.getLatestItems(24)
