/*
 * Downloads an M3U playlist with its own client set to 60-second timeouts and parses it into a
 * group index. A non-success status, a blank body and any exception all yield an index of two
 * empty maps, which callers cannot tell apart from an empty playlist.
 */
package com.cyvilia.app.jellyfin

import java.util.concurrent.TimeUnit

import com.cyvilia.app.jellyfin.JellyfinApi.M3uPlusGroupIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Descarga y parsea la M3U del proveedor con timeouts largos.
 */
internal suspend fun JellyfinApi.fetchM3uPlusGroupIndexFrom(playlistUrl: String): M3uPlusGroupIndex =
    withContext(Dispatchers.IO) {
        try {
            // Built fresh on each call, so these longer limits apply only to this download and not
            // to the shared http client.
            val longHttp = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder()
                .url(playlistUrl)
                .header("User-Agent", "CyviLia/$clientVersion")
                .get()
                .build()
            longHttp.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext M3uPlusGroupIndex(emptyMap(), emptyMap())
                val text = r.body?.string().orEmpty()
                // A blank or whitespace-only body skips parsing altogether.
                if (text.isBlank()) M3uPlusGroupIndex(emptyMap(), emptyMap()) else parseM3uPlusGroupIndex(text)
            }
        } catch (_: Exception) {
            M3uPlusGroupIndex(emptyMap(), emptyMap())
        }
    }
