/*
 * Loads the bundled catalog JSON from app assets on first request, parses it into Catalog and
 * CatalogItem objects, and keeps the result in memory. Every query here (lookup by id, the hero
 * pick, and the movie, series and new lists) goes through getCatalog, so any of them can trigger
 * that first read and then filters the same cached list.
 */
package com.cyvilia.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Lee y parsea assets/catalog.json una sola vez y cachea el resultado. */
class CatalogRepository(private val context: Context) {

    /**
     * Set only after a successful parse; Volatile makes that write visible to other threads.
     */
    @Volatile
    private var cached: Catalog? = null

    fun getCatalog(): Catalog {
        cached?.let { return it }
        // If opening or parsing throws, the exception propagates and the cache stays empty, so the
        // next call tries again.
        val json = context.assets.open("catalog.json")
            .bufferedReader()
            .use { it.readText() }
        val parsed = parseCatalog(JSONObject(json))
        cached = parsed
        return parsed
    }

    fun getItem(id: String): CatalogItem? =
        getCatalog().items.find { it.id == id }

    fun getHero(): CatalogItem? {
        val catalog = getCatalog()
        val heroId = catalog.heroId
        // When a heroId is set, an unmatched id returns null rather than falling back; the first
        // item is used only when no heroId exists, and that is null for an empty list.
        return if (heroId != null) {
            catalog.items.find { it.id == heroId }
        } else {
            catalog.items.firstOrNull()
        }
    }

    fun movies(): List<CatalogItem> =
        getCatalog().items.filter { it.type == ContentType.MOVIE }

    fun series(): List<CatalogItem> =
        getCatalog().items.filter { it.type == ContentType.SERIES }

    fun novedades(): List<CatalogItem> =
        getCatalog().items.filter { it.isNew }

    private fun parseCatalog(root: JSONObject): Catalog {
        val itemsArr = root.optJSONArray("items") ?: JSONArray()
        val items = (0 until itemsArr.length()).map { i ->
            parseItem(itemsArr.getJSONObject(i))
        }
        // A missing, JSON-null or blank heroId all become null.
        val heroId = when {
            root.isNull("heroId") || !root.has("heroId") -> null
            else -> root.getString("heroId").takeIf { it.isNotBlank() }
        }
        return Catalog(heroId = heroId, items = items)
    }

    private fun parseItem(o: JSONObject): CatalogItem {
        // Any value other than "series", compared case-insensitively, becomes MOVIE, and so does a
        // missing type.
        val typeStr = o.optString("type", "movie").lowercase()
        val type = if (typeStr == "series") ContentType.SERIES else ContentType.MOVIE
        val episodesArr = o.optJSONArray("episodes") ?: JSONArray()
        val episodes = (0 until episodesArr.length()).map { i ->
            val e = episodesArr.getJSONObject(i)
            Episode(
                id = e.getString("id"),
                season = e.optInt("season", 1),
                episode = e.optInt("episode", i + 1),
                title = e.optString("title"),
                description = e.optString("description"),
                durationSec = e.optInt("durationSec", 0),
                streamUrl = e.getString("streamUrl"),
                thumbnailUrl = e.optString("thumbnailUrl", ""),
            )
        }
        return CatalogItem(
            id = o.getString("id"),
            title = o.getString("title"),
            description = o.optString("description"),
            type = type,
            genre = o.optString("genre"),
            year = o.optInt("year", 0),
            posterUrl = o.optString("posterUrl"),
            bannerUrl = o.optString("bannerUrl"),
            streamUrl = o.optString("streamUrl"),
            isNew = o.optBoolean("isNew", false),
            episodes = episodes,
        )
    }
}
