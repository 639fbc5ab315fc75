package com.cyvilia.app.data

/**
 * Example: tags ["  ", " Drama "] give category "Drama". Empty or all-blank tags give null.
 */
data class CatalogItem(
    val id: String,
    val title: String,
    val description: String,
    val type: ContentType,
    val genre: String,
    val year: Int,
    val posterUrl: String,
    val bannerUrl: String,
    val streamUrl: String,
    val isNew: Boolean,
    val episodes: List<Episode> = emptyList(),
    /** Número de canal para LiveTV; null si no tiene. */
    val channelNumber: String? = null,
    /** Etiquetas del servidor; la primera no vacía define la categoría. */
    val tags: List<String> = emptyList(),
    /** Nota de la comunidad, p. ej. "7.5"; vacía si no hay. */
    val rating: String = "",
    /** Nota de la crítica en %; 0 si no hay. */
    val criticRating: Int = 0,
    val genres: List<String> = emptyList(),
    /** Reparto separado por comas. */
    val cast: String = "",
    /** Fracción vista según el servidor (0..1). */
    val watchProgress: Float = 0f,
) {
    val isMovie: Boolean get() = type == ContentType.MOVIE
    val isSeries: Boolean get() = type == ContentType.SERIES
    val isLiveTv: Boolean get() = type == ContentType.LIVE_TV

    /** Categoría mostrada (primera tag no vacía). */
    val category: String?
        get() = tags.firstOrNull { it.isNotBlank() }?.trim()?.takeIf { it.isNotEmpty() }
}
