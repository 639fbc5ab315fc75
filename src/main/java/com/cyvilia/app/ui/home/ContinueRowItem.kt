package com.cyvilia.app.ui.home

import com.cyvilia.app.data.CatalogItem

/**
 * Item visible en la fila "Seguir viendo".
 */
data class ContinueRowItem(
    val item: CatalogItem,
    val progress: Float,
    val episodeId: String?,
    val episodeLabel: String?,
)
