/*
 * Tracks playback positions keyed by content id plus an optional episode id, stored as one JSON
 * string in private SharedPreferences. Every read parses the whole string and every write rewrites
 * it, so the methods share no in-memory state. The list is kept newest-first and capped at 20
 * entries.
 */
package com.cyvilia.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persiste el progreso de reproducción por contentId+episodeId localmente
 * en SharedPreferences como una lista JSON serializada.
 */
class ContinueWatchingStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveProgress(contentId: String, episodeId: String?, positionMs: Long, durationMs: Long) {
        // Positions under 2% or over 95% of a known duration count as not started or finished, so
        // the entry is deleted instead. For example, 58 s of 60 s is 0.967, so it is removed. With
        // a zero or negative duration, the entry is always saved.
        if (durationMs > 0) {
            val progress = positionMs.toFloat() / durationMs
            if (progress < 0.02f || progress > 0.95f) {
                remove(contentId, episodeId)
                return
            }
        }
        val entries = loadAll().toMutableList()
        // Removing the old entry for this pair first keeps one entry per content and episode, and
        // the new entry goes to the front.
        entries.removeAll { it.contentId == contentId && it.episodeId == episodeId }
        entries.add(
            0,
            ContinueWatchingEntry(
                contentId = contentId,
                episodeId = episodeId,
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAt = System.currentTimeMillis(),
            )
        )
        // Because new entries are inserted at index 0, keeping the first 20 drops the least
        // recently saved ones.
        persist(entries.take(20))
    }

    /**
     * The episodeId must match exactly, so the default null finds only an entry saved without an
     * episode.
     */
    fun getProgress(contentId: String, episodeId: String? = null): ContinueWatchingEntry? =
        loadAll().find { it.contentId == contentId && it.episodeId == episodeId }

    /**
     * Picks the most recently updated entry across all episodes of this content.
     */
    fun getBestForContent(contentId: String): ContinueWatchingEntry? =
        loadAll()
            .filter { it.contentId == contentId }
            .maxByOrNull { it.updatedAt }

    fun getAll(): List<ContinueWatchingEntry> =
        loadAll().sortedByDescending { it.updatedAt }

    fun remove(contentId: String, episodeId: String?) {
        val entries = loadAll().toMutableList()
        entries.removeAll { it.contentId == contentId && it.episodeId == episodeId }
        persist(entries)
    }

    private fun loadAll(): List<ContinueWatchingEntry> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        // Malformed stored JSON, or an entry without contentId, yields an empty list, and the next
        // write replaces the stored value.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ContinueWatchingEntry(
                    contentId = o.getString("contentId"),
                    episodeId = if (o.has("episodeId") && !o.isNull("episodeId"))
                        o.getString("episodeId").takeIf { it.isNotBlank() } else null,
                    positionMs = o.optLong("positionMs", 0),
                    durationMs = o.optLong("durationMs", 0),
                    updatedAt = o.optLong("updatedAt", 0),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun persist(entries: List<ContinueWatchingEntry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            val o = JSONObject()
            o.put("contentId", e.contentId)
            // The key is written as JSON null rather than omitted; loadAll treats missing, null
            // and blank all as no episode.
            o.put("episodeId", if (e.episodeId == null) JSONObject.NULL else e.episodeId)
            o.put("positionMs", e.positionMs)
            o.put("durationMs", e.durationMs)
            o.put("updatedAt", e.updatedAt)
            arr.put(o)
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "cyvilia_continue_watching"
        private const val KEY = "entries"
    }
}
