/*
 * Loads one library view's children and returns the view, those children and its lowercased
 * collection type together. Non-video and live TV views skip the request and get an empty list;
 * every other view makes a single recursive request whose item types depend on the collection
 * type.
 */
package com.cyvilia.app.data

import com.cyvilia.app.jellyfin.JellyfinItem
import kotlinx.coroutines.CancellationException

private suspend fun MediaRepository.loadViewItems(
    view: JellyfinItem,
): Triple<JellyfinItem, List<JellyfinItem>, String> {
    // Lowercasing makes the matching case-insensitive, and a null type becomes an empty string.
    val type = view.collectionType?.lowercase().orEmpty()
    if (type in nonVideoCollectionTypes) return Triple(view, emptyList(), type)
    if (type == "livetv") return Triple(view, emptyList(), type)
    // Only "movies" and "tvshows" narrow the request; for example, "BoxSets" becomes "boxsets" and
    // asks for "Movie,Series,Video".
    val includeTypes = when (type) {
        "movies" -> "Movie,Video"
        "tvshows" -> "Series"
        "musicvideos", "homevideos", "trailers", "mixed", "folders", "" -> "Movie,Series,Video"
        "boxsets" -> "Movie,Series,Video"
        else -> "Movie,Series,Video"
    }
    // A failed request yields no children instead of throwing to the caller; a cancellation
    // still propagates.
    val children =
        runCatching { jellyfin.getItemsUnderParent(view.id, includeTypes, recursive = true, maxItems = 500) }
            .getOrElse { if (it is CancellationException) throw it else emptyList() }
    return Triple(view, children, type)
}
