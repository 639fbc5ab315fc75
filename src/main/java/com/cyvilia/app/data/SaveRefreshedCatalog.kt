/*
 * Saves a refreshed catalog and only the ids of its resume items to the cache.
 */
package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem

private fun MediaRepository.saveRefreshedCatalog(catalog: Catalog, resumeItems: List<JellyfinItem>) {
    cache.save(catalog)
    cache.saveResumeIds(resumeItems.map { it.id })
}
