/*
 * Saves a Catalog as one JSON object in the app's private files directory and reads it back, with
 * a second file in the same directory that holds a plain list of resume ids. save turns each item
 * into JSON through itemToJson and stamps the root with the current time. load and loadUpdatedAt
 * each reread and parse the whole file, returning null or 0 when it is missing, empty or
 * unparsable. Each write replaces a file's contents whole, and clear deletes both files.
 */
package com.cyvilia.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Cache persistente del catálogo (JSON en disco).
 */
class CatalogCache(context: Context) {

    /**
     * The resume file is resolved against this file's parent directory, so both files always sit
     * in the same filesDir.
     */
    private val file = File(context.applicationContext.filesDir, CACHE_NAME)

    /**
     * A zero-length file counts as absent, so load and loadUpdatedAt never try to parse an empty
     * write.
     */
    fun exists(): Boolean = file.exists() && file.length() > 0L

    private fun itemToJson(item: CatalogItem): JSONObject = JSONObject().apply {
        put("id", item.id)
        put("title", item.title)
        put("description", item.description)
        // Any type other than SERIES and LIVE_TV is written as "movie"; parseItem reads "livetv"
        // back as LIVE_TV, so the type survives a round trip.
        put("type", when (item.type) {
            ContentType.SERIES -> "series"
            ContentType.LIVE_TV -> "livetv"
            else -> "movie"
        })
        // channelNumber and tags are left out when null or empty; parseItem maps a missing key
        // back to null or an empty list.
        if (item.channelNumber != null) put("channelNumber", item.channelNumber)
        if (item.tags.isNotEmpty()) {
            val tagsArr = JSONArray()
            item.tags.forEach { tagsArr.put(it) }
            put("tags", tagsArr)
        }
        put("genre", item.genre)
        put("year", item.year)
        put("posterUrl", item.posterUrl)
        put("bannerUrl", item.bannerUrl)
        put("streamUrl", item.streamUrl)
        put("isNew", item.isNew)
        put("rating", item.rating)
        put("criticRating", item.criticRating)
        put("genres", JSONArray(item.genres))
        put("cast", item.cast)
        // The Float is widened to Double because parseItem reads it with optDouble; for example,
        // 0.5f is stored as 0.5.
        put("watchProgress", item.watchProgress.toDouble())
        val eps = JSONArray()
        item.episodes.forEach { e ->
            eps.put(JSONObject().apply {
                put("id", e.id)
                put("season", e.season)
                put("episode", e.episode)
                put("title", e.title)
                put("description", e.description)
                put("durationSec", e.durationSec)
                put("streamUrl", e.streamUrl)
                put("thumbnailUrl", e.thumbnailUrl)
            })
        }
        put("episodes", eps)
    }

    private fun parseCatalog(root: JSONObject): Catalog {
        // A missing items array yields an empty item list. A non-object element makes
        // getJSONObject throw, and load turns that into null.
        val itemsArr = root.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (i in 0 until itemsArr.length()) {
                val o = itemsArr.getJSONObject(i)
                add(parseItem(o))
            }
        }
        // heroId is null when the key is absent, JSON null or blank. save writes JSONObject.NULL
        // for a null id, and this check maps it back.
        val heroId = if (root.has("heroId") && !root.isNull("heroId")) root.getString("heroId").takeIf { it.isNotBlank() } else null
        return Catalog(heroId = heroId, items = items)
    }

    private fun parseItem(o: JSONObject): CatalogItem {
        val typeStr = o.optString("type", "movie").lowercase()
        // Matching uses the lowercased string, so "Series" and "LIVETV" also match; any unknown or
        // missing type becomes MOVIE.
        val type = when (typeStr) {
            "series", "livetv" -> if (typeStr == "series") ContentType.SERIES else ContentType.LIVE_TV
            "live_tv", "tvchannel" -> ContentType.LIVE_TV
            else -> ContentType.MOVIE
        }
        val epsArr = o.optJSONArray("episodes") ?: JSONArray()
        val episodes = buildList {
            for (i in 0 until epsArr.length()) {
                val e = epsArr.getJSONObject(i)
                // id and streamUrl are required for each episode, and getString throws when either
                // is missing, which fails the whole load. A missing episode number defaults to the
                // 1-based array position, so the third entry becomes episode 3.
                add(Episode(
                    id = e.getString("id"),
                    season = e.optInt("season", 1),
                    episode = e.optInt("episode", i + 1),
                    title = e.optString("title"),
                    description = e.optString("description"),
                    durationSec = e.optInt("durationSec", 0),
                    streamUrl = e.getString("streamUrl"),
                    thumbnailUrl = e.optString("thumbnailUrl", ""),
                ))
            }
        }
        // Only id and title are required here; every other field falls back to an empty string, 0,
        // false or an empty list.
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
            channelNumber = o.optString("channelNumber", "").takeIf { it.isNotBlank() },
            rating = o.optString("rating"),
            criticRating = o.optInt("criticRating", 0),
            genres = o.optJSONArray("genres")?.let { g -> (0 until g.length()).map { g.optString(it) } }.orEmpty(),
            cast = o.optString("cast"),
            watchProgress = o.optDouble("watchProgress", 0.0).toFloat(),
            tags = buildList {
                // Each tag is trimmed and blank tags are dropped, so ["  Kids ", ""] loads as
                // ["Kids"].
                val tagsArr = o.optJSONArray("tags")
                if (tagsArr != null) {
                    for (i in 0 until tagsArr.length()) {
                        val t = tagsArr.optString(i, "").trim()
                        if (t.isNotBlank()) add(t)
                    }
                }
            },
        )
    }

    /**
     * Replaces the whole resume list; ids keep their order, and duplicates are kept.
     */
    fun saveResumeIds(ids: List<String>) {
        val f = File(file.parentFile, RESUME_NAME)
        val arr = JSONArray().apply { ids.forEach { put(it) } }
        f.writeText(arr.toString())
    }

    fun loadResumeIds(): List<String> {
        val f = File(file.parentFile, RESUME_NAME)
        if (!f.exists()) return emptyList()
        // A corrupt file or a non-string entry yields an empty list, just as a missing file does.
        return try {
            val arr = JSONArray(f.readText())
            buildList { for (i in 0 until arr.length()) add(arr.getString(i)) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Removes both files; the results of delete are ignored.
     */
    fun clear() {
        if (file.exists()) file.delete()
        val res = File(file.parentFile, RESUME_NAME)
        if (res.exists()) res.delete()
    }

    fun save(catalog: Catalog) {
        val root = JSONObject().apply {
            // The heroId key is always written, holding JSON null when there is no hero id.
            if (catalog.heroId != null) put("heroId", catalog.heroId) else put("heroId", JSONObject.NULL)
            // The timestamp is read only by loadUpdatedAt; parseCatalog ignores both it and
            // source.
            put("updatedAt", System.currentTimeMillis())
            put("source", "jellyfin")
            val items = JSONArray()
            catalog.items.forEach { items.put(itemToJson(it)) }
            put("items", items)
        }
        file.writeText(root.toString())
    }

    fun load(): Catalog? {
        if (!exists()) return null
        // Any parse failure, including a missing required field in a single item or episode,
        // discards the whole cached catalog.
        return try {
            parseCatalog(JSONObject(file.readText()))
        } catch (_: Exception) {
            null
        }
    }

    fun loadUpdatedAt(): Long {
        // Returns 0 for a missing, empty or unparsable file, or for one without updatedAt.
        if (!exists()) return 0L
        return try {
            JSONObject(file.readText()).optLong("updatedAt", 0L)
        } catch (_: Exception) {
            0L
        }
    }

    companion object {
        const val CACHE_NAME = "catalog-cache.json"
        const val RESUME_NAME = "catalog-resume-ids.json"
    }
}
