package com.cyvilia.app.jellyfin

/**
 * Un ítem del servidor tal como lo lee JellyfinApi.parseItem; [type] es el Type de Jellyfin.
 */
data class JellyfinItem(
    val id: String,
    val name: String,
    val overview: String,
    val type: String,
    val productionYear: Int,
    val genres: List<String>,
    val communityRating: Double?,
    val runTimeTicks: Long,
    val seriesId: String?,
    val seasonId: String?,
    val indexNumber: Int?,
    val parentIndexNumber: Int?,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val seriesName: String?,
    val channelNumber: String?,
    val collectionType: String?,
    val tags: List<String>,
    val externalId: String?,
    /** CriticRating (0–100); null si no viene. */
    val criticRating: Int? = null,
    /** Nombres de People, en orden. */
    val people: List<String> = emptyList(),
    /** UserData.PlayedPercentage (0–100); null si no viene. */
    val playedPercentage: Double? = null,
) {
    val isMovie: Boolean get() = type == "Movie"
    val isSeries: Boolean get() = type == "Series"
    val isEpisode: Boolean get() = type == "Episode"
    val isVideo: Boolean get() = type == "Video"
    val isLiveTv: Boolean get() = type == "TvChannel"
    val isCollectionFolder: Boolean get() = type == "CollectionFolder"
}
