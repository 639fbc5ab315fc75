/*
 * Pairs the catalog item list with an optional hero item id.
 */
package com.cyvilia.app.data

data class Catalog(
    val heroId: String?,
    val items: List<CatalogItem>,
)
