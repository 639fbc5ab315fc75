/*
 * Gets series from the jellyfin client, requested with the argument 500.
 */
package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem

private suspend fun MediaRepository.fetchSeries(): List<JellyfinItem> = jellyfin.getSeries(500)
