/*
 * Wraps a Jellyfin server's HTTP API for an Android client. Each request is built from the
 * session's server URL, user id and token and sent synchronously through one shared OkHttp client
 * on the IO dispatcher, and the JSON that comes back is turned into JellyfinItem values by
 * parseItem. Library listings page through /Items with a start index until a cap, the reported
 * total or a short page stops them. Playback posts a device profile to PlaybackInfo, and
 * resolveUrlFromMediaSource turns the chosen media source into a URL; live TV uses its own
 * profile, bitrate limits and source choice. Live TV channel groups come from a JSON map served
 * from the server's web folder or from an M3U plus playlist whose stream URLs are hashed with
 * netGuidMd5 to match channel ExternalIds.
 */
package com.cyvilia.app.jellyfin

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The session is read on every call for the server URL, user id, device id and token rather than
 * copied here, so each request is built from whatever the session holds at that moment.
 */
class JellyfinApi(
    private val session: SessionStore,
    private val clientName: String = "CyviLia",
    internal val clientVersion: String = "1.2.14",
) {
    /**
     * One client is shared by every request in this class, so these timeouts apply to them all: 15
     * s to connect, 30 s between reads and 15 s for writes.
     */
    internal val http =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

    /**
     * Media type for the JSON body of the PlaybackInfo POST.
     */
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * The default argument takes the session token only when it is not blank, so an empty stored
     * token produces the same header as no token at all.
     */
    fun authHeader(token: String? = session.accessToken?.takeIf { it.isNotBlank() }): String {
        val parts = mutableListOf(
            """Client="$clientName"""",
            """Device="Android"""",
            """DeviceId="${session.deviceId}"""",
            """Version="$clientVersion"""",
        )
        // Without a token the header still identifies client, device and version. An example is
        // MediaBrowser Client="CyviLia", Device="Android", DeviceId="…", Version="1.2.14".
        if (!token.isNullOrBlank()) parts.add("""Token="$token"""")
        // With a token the result reads MediaBrowser Client="CyviLia", Device="Android",
        // DeviceId="…", Version="1.2.14", Token="…".
        return "MediaBrowser " + parts.joinToString(", ")
    }

    /**
     * Trims whitespace and then strips every trailing slash, so a stored URL ending in "//" loses
     * both and paths can be appended with a single leading slash.
     */
    private fun baseUrl(): String = session.serverUrl.trim().trimEnd('/')

    /**
     * Image and stream URLs go to the player or image loader without the Authorization header, so
     * the token travels as a query parameter instead.
     */
    private fun withApiKey(url: String, token: String? = session.accessToken): String {
        // Leaves the URL unchanged when there is no token or when an ApiKey parameter is already
        // present, so applying this twice never duplicates the key.
        if (token.isNullOrBlank() || url.contains("ApiKey=", ignoreCase = true)) return url
        // Picks the separator from whether a query already exists: "/Videos/1/stream?Static=true"
        // becomes "/Videos/1/stream?Static=true&ApiKey=<token>", while "/Items/1" becomes
        // "/Items/1?ApiKey=<token>".
        val sep = if (url.contains("?")) "&" else "?"
        return "$url${sep}ApiKey=$token"
    }

    suspend fun authenticateByName(
        serverUrl: String,
        username: String,
        password: String,
    ): Result<AuthResult> = withContext(Dispatchers.IO) {
        // Moves the sign-in work onto the IO dispatcher so the caller's coroutine is not blocked
        // by the network.
        authenticateByNameResult(serverUrl, username, password)
    }

    suspend fun getResumeItems(limit: Int = 20): List<JellyfinItem> {
        // Both failure and an empty answer come back as an empty list from getJsonArray, so
        // callers cannot tell the two apart.
        return getJsonArray("/Users/${session.userId}/Items/Resume?Limit=$limit&Fields=Overview,Genres,PrimaryImageAspectRatio,BasicSyncInfo")
    }

    suspend fun getLatestItems(limit: Int = 20): List<JellyfinItem> {
        return getJsonArray("/Users/${session.userId}/Items/Latest?Limit=$limit&Fields=Overview,Genres,PrimaryImageAspectRatio&IncludeItemTypes=Movie,Series")
    }

    suspend fun getMovies(limit: Int = 500): List<JellyfinItem> =
        getAllItemsPaginated(includeTypes = "Movie", recursive = true, sortBy = "SortName", pageSize = limit.coerceAtMost(200), maxItems = limit)

    suspend fun getSeries(limit: Int = 500): List<JellyfinItem> =
        getAllItemsPaginated(includeTypes = "Series", recursive = true, sortBy = "SortName", pageSize = limit.coerceAtMost(200), maxItems = limit)

    /**
     * Pages are fixed at 200 and only the types given in includeTypes are requested; a blank
     * includeTypes drops the type filter altogether, because getItemsPage omits the parameter.
     */
    suspend fun getItemsUnderParent(parentId: String, includeTypes: String = "Movie,Series,Video,Episode", recursive: Boolean = true, maxItems: Int = 500): List<JellyfinItem> =
        getAllItemsPaginated(includeTypes = includeTypes, recursive = recursive, sortBy = "SortName", pageSize = 200, maxItems = maxItems, parentId = parentId)

    suspend fun getItem(itemId: String): JellyfinItem? {
        // Returns null when the request fails, the status is not successful or the body is blank;
        // otherwise the single item object is parsed.
        val json = getJson("/Users/${session.userId}/Items/$itemId?Fields=Overview,Genres,People,MediaSources") ?: return null
        return parseItem(json)
    }

    suspend fun getEpisodes(seriesId: String): List<JellyfinItem> {
        // Episodes come from the Shows endpoint, which takes the user id as a query parameter and
        // not in the path.
        return getJsonArray("/Shows/$seriesId/Episodes?UserId=${session.userId}&Fields=Overview,PrimaryImageAspectRatio,MediaSources&SortBy=SortName")
    }

    suspend fun getUserViews(): List<JellyfinItem> {
        return getJsonArray("/Users/${session.userId}/Views")
    }

    /**
     * Pages through live TV channels 500 at a time, with the total clamped to between 1 and 5000.
     */
    suspend fun getLiveTvChannels(maxItems: Int = 5000): List<JellyfinItem> {
        val all = mutableListOf<JellyfinItem>()
        var start = 0
        val pageSize = 500
        val cap = maxItems.coerceIn(1, 5000)
        while (all.size < cap) {
            // The last page asks only for what is still missing: with a cap of 1200, the requests
            // are for 500, 500 and then 200.
            val batchLimit = pageSize.coerceAtMost(cap - all.size)
            val path =
                "/LiveTv/Channels?UserId=${session.userId}" +
                    "&EnableFavoriteSorting=true&AddCurrentProgram=false" +
                    "&Fields=Overview,PrimaryImageAspectRatio,Tags,ExternalId" +
                    "&Limit=$batchLimit&StartIndex=$start"
            // A failed page ends the loop but keeps the channels already collected, so a partial
            // list can come back.
            val page = fetchLiveTvChannelsPage(path) ?: break
            if (page.items.isEmpty()) break
            all.addAll(page.items)
            start += page.items.size
            // Stops once the reported total is reached. For a bare-array response the total equals
            // the page length, so the loop always stops after one page; an object without
            // TotalRecordCount does the same.
            if (page.totalCount in 0..start) break
            // A short page also ends the loop, which covers servers whose total is missing or too
            // high.
            if (page.items.size < batchLimit) break
        }
        return all
    }

    /**
     * One page of channels together with the total the server reports, or the page length when no
     * total is given.
     */
    private data class LiveTvPage(val items: List<JellyfinItem>, val totalCount: Int)

    /**
     * Returns null on any failure so the pager can tell a failed request from an empty page.
     */
    private suspend fun fetchLiveTvChannelsPage(path: String): LiveTvPage? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(baseUrl() + path)
                .header("Authorization", authHeader())
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful || text.isBlank()) return@withContext null
                when {
                    // The endpoint may answer with a plain array or with an object that wraps
                    // Items and TotalRecordCount; the first character that is not whitespace picks
                    // the parser.
                    text.trimStart().startsWith("[") -> {
                        val arr = JSONArray(text)
                        return@withContext LiveTvPage(parseItems(arr), arr.length())
                    }
                    else -> {
                        val root = JSONObject(text)
                        // An object without Items becomes an empty page, which the pager then
                        // treats as the end of the list.
                        val arr = root.optJSONArray("Items") ?: JSONArray()
                        val total = root.optInt("TotalRecordCount", arr.length())
                        return@withContext LiveTvPage(parseItems(arr), total)
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tells the server which containers and codecs the player can take directly, and gives it an
     * HLS stream in TS segments with h264 and AAC for everything else.
     */
    private fun buildExoPlayerDeviceProfile(): JSONObject {
        // Files that match these containers and codecs may be played as they are; anything else
        // falls back to the transcoding profile below.
        val directVideo = JSONObject()
            .put("Type", "Video")
            .put("Container", "mp4,m4v,mov,mkv,webm,hls")
            .put("VideoCodec", "h264,hevc,vp8,vp9,av1")
            .put("AudioCodec", "aac,mp3,opus,flac,vorbis")

        val directAudio = JSONObject()
            .put("Type", "Audio")
            .put("Container", "mp3,aac,m4a,flac,opus,ogg,oga")
            .put("AudioCodec", "mp3,aac,flac,opus,vorbis")

        // The single transcoding target is HLS in TS segments with h264 video and AAC audio up to
        // 6 channels, with subtitles carried in the manifest.
        val hlsTranscode = JSONObject()
            .put("Type", "Video")
            .put("Container", "ts")
            .put("Protocol", "hls")
            .put("VideoCodec", "h264")
            .put("AudioCodec", "aac")
            .put("Context", "Streaming")
            .put("MaxAudioChannels", "6")
            .put("MinSegments", "1")
            .put("BreakOnNonKeyFrames", true)
            .put("EnableSubtitlesInManifest", true)

        // Reports m4v results with the video/mp4 MIME type.
        val responseM4v = JSONObject()
            .put("Type", "Video")
            .put("Container", "m4v")
            .put("MimeType", "video/mp4")

        // Both the streaming and the static bitrate ceilings are 120 Mbit/s; the container and
        // codec condition lists are left empty.
        return JSONObject()
            .put("Name", "CyviLia Android ExoPlayer")
            .put("MaxStreamingBitrate", 120_000_000)
            .put("MaxStaticBitrate", 120_000_000)
            .put("MusicStreamingTranscodingBitrate", 384_000)
            .put("DirectPlayProfiles", JSONArray().put(directVideo).put(directAudio))
            .put("TranscodingProfiles", JSONArray().put(hlsTranscode))
            .put("ContainerProfiles", JSONArray())
            .put("CodecProfiles", JSONArray())
            .put(
                "SubtitleProfiles",
                JSONArray()
                    .put(JSONObject().put("Format", "vtt").put("Method", "External"))
                    .put(JSONObject().put("Format", "srt").put("Method", "External"))
                    .put(JSONObject().put("Format", "ass").put("Method", "External"))
            )
            .put("ResponseProfiles", JSONArray().put(responseM4v))
    }

    /**
     * Perfil para TV en vivo.
     * - allowDirectPlay=false: sin perfiles DirectPlay, solo el transcode HLS h264 + aac.
     * - allowDirectPlay=true: añade perfiles DirectPlay para TS/MPEG y audio MP2/AAC/AC3.
     */
    private fun buildLiveTvDeviceProfile(
        maxStreamingBitrate: Long = 30_000_000L,
        allowDirectPlay: Boolean = true,
    ): JSONObject {
        // Transcode HLS con audio AAC
        val hlsRemux = JSONObject()
            .put("Type", "Video")
            .put("Container", "ts")
            .put("Protocol", "hls")
            .put("VideoCodec", "h264")
            .put("AudioCodec", "aac")
            .put("Context", "Streaming")
            .put("MaxAudioChannels", "2")
            .put("MinSegments", "1")
            .put("BreakOnNonKeyFrames", true)
            .put("EnableSubtitlesInManifest", false)
            .put("CopyTimestamps", true)

        // When direct play is not allowed the list is empty, which leaves the HLS transcode as the
        // only profile the server can match.
        val directPlay: JSONArray = if (allowDirectPlay) {
            JSONArray()
                .put(
                    JSONObject()
                        .put("Type", "Video")
                        .put("Container", "ts,mpegts,m2ts,hls,m3u8,mp4,mkv")
                        .put("VideoCodec", "h264,mpeg2video,mpeg2,mp2v,mpeg1video")
                        .put("AudioCodec", "mp2,mpga,mp1,aac,ac3,eac3")
                )
                .put(
                    JSONObject()
                        .put("Type", "Audio")
                        .put("Container", "ts,mpegts,aac,mp4")
                        .put("AudioCodec", "mp2,mpga,mp1,aac,ac3,eac3")
                )
        } else {
            JSONArray()
        }

        // The profile name changes with the mode, and the same bitrate is used as both the
        // streaming and the static ceiling.
        return JSONObject()
            .put("Name", if (allowDirectPlay) "CyviLia Android Live TV DirectPlay" else "CyviLia Android Live TV Force AAC")
            .put("MaxStreamingBitrate", maxStreamingBitrate)
            .put("MaxStaticBitrate", maxStreamingBitrate)
            .put("MusicStreamingTranscodingBitrate", 192_000)
            .put("DirectPlayProfiles", directPlay)
            .put("TranscodingProfiles", JSONArray().put(hlsRemux))
            .put("ContainerProfiles", JSONArray())
            .put("CodecProfiles", JSONArray())
            .put("SubtitleProfiles", JSONArray())
            .put("ResponseProfiles", JSONArray())
    }

    /**
     * Absolute http or https URLs are kept as they are; relative ones are joined to the base URL
     * with exactly one slash. Both kinds then get the API key.
     */
    private fun absolutizePlaybackUrl(rel: String): String {
        val url = if (rel.startsWith("http://", true) || rel.startsWith("https://", true)) {
            rel
        } else {
            // A server value of "Videos/1/stream" and one of "/Videos/1/stream" both become
            // baseUrl + "/Videos/1/stream".
            baseUrl() + if (rel.startsWith("/")) rel else "/$rel"
        }
        return withApiKey(url)
    }

    /** Compara host del stream con el host del servidor Jellyfin — solo usar Path directa si es el mismo servidor. */
    private fun isJellyfinHost(url: String): Boolean = try {
        // Only the host names are compared, ignoring case, so a URL on the same host with a
        // different port or scheme still counts as the server.
        val server = URI(baseUrl())
        val u = URI(url)
        val sh = server.host?.lowercase().orEmpty()
        val uh = u.host?.lowercase().orEmpty()
        // A server URL with no host, or one that cannot be parsed, never matches, so a provider
        // Path is then not used directly.
        sh.isNotBlank() && sh == uh
    } catch (e: Exception) {
        false
    }

    /** URL HLS master.m3u8 de Jellyfin con segmentos MPEG-TS, VideoCodec=h264 y AudioCodec=aac. */
    private fun buildLiveHlsMasterUrl(
        itemId: String,
        mediaSourceId: String,
        liveStreamId: String?,
        playSessionId: String? = null,
    ): String {
        // The live stream id and play session id are URL-encoded, while the item id and media
        // source id are put into the URL as they are.
        val liveParam = liveStreamId?.let { "&LiveStreamId=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        // A blank play session id is left out entirely rather than sent as an empty parameter.
        val sessionParam = playSessionId?.takeIf { it.isNotBlank() }?.let {
            "&PlaySessionId=${URLEncoder.encode(it, "UTF-8")}"
        } ?: ""
        val raw = baseUrl() +
            "/Videos/$itemId/master.m3u8" +
            "?MediaSourceId=$mediaSourceId" +
            liveParam +
            sessionParam +
            "&VideoCodec=h264" +
            "&AudioCodec=aac" +
            "&TranscodingMaxAudioChannels=2" +
            "&SegmentContainer=ts" +
            "&MinSegments=1" +
            "&BreakOnNonKeyFrames=true"
        return withApiKey(raw)
    }

    /** URL de stream directo de Jellyfin (Static=true sirve el broadcast sin transcodificar). */
    private fun buildLiveDirectStreamUrl(itemId: String, mediaSourceId: String, liveStreamId: String?): String {
        val liveParam = liveStreamId?.let { "&LiveStreamId=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        return withApiKey(
            baseUrl() + "/Videos/$itemId/stream?Static=true&MediaSourceId=$mediaSourceId$liveParam"
        )
    }

    private fun resolveUrlFromMediaSource(
        source: JSONObject,
        itemId: String,
        preferHlsFallback: Boolean,
        forceTranscode: Boolean,
        liveTv: Boolean,
        playSessionId: String? = null,
    ): String {
        // When the source has no Id, the item id stands in as the media source id.
        val mediaSourceId = source.optString("Id", itemId)
        val liveStreamId = source.optString("LiveStreamId", "").takeIf { it.isNotBlank() }
        val explicitTranscoding = source.optString("TranscodingUrl", "").takeIf { it.isNotBlank() }
        val explicitDirect = source.optString("DirectStreamUrl", "").takeIf { it.isNotBlank() }
        // Path puede ser URL directa al stream del proveedor
        val pathStr = source.optString("Path", "")
        // Only a Path that starts with http or https counts as a URL; file system paths give null
        // here.
        val pathUrl = pathStr.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }

        // Live TV always returns from inside this block, so the VOD rules below are never applied
        // to live sources.
        if (liveTv) {
            return when {
                forceTranscode -> {
                    // Transcode HLS MPEG-TS: TranscodingUrl del servidor o master.m3u8 h264 + AAC
                    explicitTranscoding?.let { absolutizePlaybackUrl(it) }
                        ?: buildLiveHlsMasterUrl(itemId, mediaSourceId, liveStreamId, playSessionId)
                }
                // This branch gives the same result as forceTranscode, so either flag alone is
                // enough to choose HLS.
                preferHlsFallback -> {
                    // Igual que forceTranscode
                    explicitTranscoding?.let { absolutizePlaybackUrl(it) }
                        ?: buildLiveHlsMasterUrl(itemId, mediaSourceId, liveStreamId, playSessionId)
                }
                else -> {
                    // ---- Intento de DirectPlay / DirectStream ----
                    // Orden de preferencia:
                    // 1. DirectStreamUrl provisto por Jellyfin (ya listo para consumo)
                    // 2. Path directo del proveedor — SOLO si el host es el mismo que el servidor Jellyfin
                    // 3. Stream propio de Jellyfin (Static=true — sirve el broadcast sin re-encodear)
                    when {
                        // The server's DirectStreamUrl comes first and is made absolute with the
                        // API key added.
                        explicitDirect != null -> absolutizePlaybackUrl(explicitDirect)
                        // A provider Path is used directly only when it is on the Jellyfin host,
                        // and then it gets the API key.
                        pathUrl != null && isJellyfinHost(pathUrl) -> withApiKey(pathUrl)
                        else -> buildLiveDirectStreamUrl(itemId, mediaSourceId, liveStreamId)
                    }
                }
            }
        }
        // VOD: TranscodingUrl explícito en cualquier modo
        if (explicitTranscoding != null) return absolutizePlaybackUrl(explicitTranscoding)
        // For VOD, force and prefer-HLS both lead to the same master.m3u8 builder that live TV
        // uses.
        return when {
            forceTranscode -> buildLiveHlsMasterUrl(itemId, mediaSourceId, liveStreamId, playSessionId)
            preferHlsFallback -> buildLiveHlsMasterUrl(itemId, mediaSourceId, liveStreamId, playSessionId)
            // Without any transcoding flag, the server's DirectStreamUrl is tried first.
            explicitDirect != null -> absolutizePlaybackUrl(explicitDirect)
            // A Path on the server's host gets the API key, while a Path on any other host is
            // returned without it, so the token is added only for the server's own host.
            pathUrl != null && isJellyfinHost(pathUrl) -> withApiKey(pathUrl)
            else -> pathUrl ?: withApiKey(baseUrl() + "/Videos/$itemId/stream?MediaSourceId=$mediaSourceId")
        }
    }

    /**
     * Posts a PlaybackInfo request and returns the parsed response, or null on a network error, an
     * unsuccessful status, a blank body or JSON that cannot be parsed.
     */
    private suspend fun postPlaybackInfo(itemId: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${baseUrl()}/Items/$itemId/PlaybackInfo?UserId=${session.userId}")
                .header("Authorization", authHeader())
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful || text.isBlank()) return@withContext null
                JSONObject(text)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * One flag turns off direct play, direct stream and both kinds of stream copy together, so
     * forceTranscode asks the server for a full transcode.
     */
    suspend fun getPlaybackUrl(itemId: String, forceTranscode: Boolean = false): String? {
        val body = JSONObject()
            .put("UserId", session.userId)
            .put("EnableDirectPlay", !forceTranscode)
            .put("EnableDirectStream", !forceTranscode)
            .put("AllowVideoStreamCopy", !forceTranscode)
            .put("AllowAudioStreamCopy", !forceTranscode)
            .put("MaxStreamingBitrate", 120_000_000)
            .put("DeviceProfile", buildExoPlayerDeviceProfile())
        // Any failure along the way, including a response with no media sources, gives null rather
        // than an exception.
        val json = postPlaybackInfo(itemId, body) ?: return null
        val sources = json.optJSONArray("MediaSources") ?: return null
        if (sources.length() == 0) return null
        val playSessionId = json.optString("PlaySessionId", "").takeIf { it.isNotBlank() }
        // Only the first media source is used for VOD; other sources in the response are ignored.
        val source = sources.getJSONObject(0)
        // forceTranscode is passed both as the prefer-HLS flag and as the force flag, so they
        // always agree for VOD.
        return resolveUrlFromMediaSource(source, itemId, forceTranscode, forceTranscode, liveTv = false, playSessionId = playSessionId)
    }

    /**
     * PlaybackInfo de Live TV.
     *
     * @param forceTranscode false = intentar DirectPlay primero (respuesta del servidor).
     *                       true  = forzar HLS transcode (fallback).
     *
     * Cuando forceTranscode=false, se usa el primer MediaSource con DirectStreamUrl o con
     * SupportsDirectPlay/SupportsDirectStream. Cuando forceTranscode=true, el primero con TranscodingUrl.
     * Si ninguno encaja, se usa el primer MediaSource.
     */
    suspend fun getLiveTvPlaybackUrl(
        channelId: String,
        maxStreamingBitrate: Long = 30_000_000L,
        forceTranscode: Boolean = false,
    ): String? {
        // The requested rate is clamped to between 2 and 40 Mbit/s: 50 Mbit/s becomes 40 Mbit/s,
        // and 1 Mbit/s becomes 2 Mbit/s.
        val bitrate = maxStreamingBitrate.coerceIn(2_000_000L, 40_000_000L)
        // Direct stream and video stream copy stay on even in forced mode; only direct play and
        // audio copy follow the flag.
        val body = JSONObject()
            .put("UserId", session.userId)
            .put("AutoOpenLiveStream", true)
            .put("EnableDirectPlay", !forceTranscode)
            .put("EnableDirectStream", true)
            .put("AllowVideoStreamCopy", true)
            .put("AllowAudioStreamCopy", !forceTranscode)
            .put("MaxStreamingBitrate", if (forceTranscode) bitrate.coerceAtMost(8_000_000L) else bitrate)
            .put("DeviceProfile", buildLiveTvDeviceProfile(
                if (forceTranscode) bitrate.coerceAtMost(8_000_000L) else bitrate,
                allowDirectPlay = !forceTranscode,
            ))

        // As with VOD, a failed request or a response without sources gives null.
        val json = postPlaybackInfo(channelId, body) ?: return null
        val sources = json.optJSONArray("MediaSources") ?: return null
        if (sources.length() == 0) return null

        // The play session id is passed on so that HLS URLs built here join the session the server
        // opened.
        val playSessionId = json.optString("PlaySessionId", "").takeIf { it.isNotBlank() }

        // En modo HLS (forceTranscode=true) se prefiere el source con TranscodingUrl;
        // si no, el que ofrezca DirectPlay/DirectStream.
        if (forceTranscode) {
            // Returns the first source in response order that has a TranscodingUrl.
            for (i in 0 until sources.length()) {
                val s = sources.getJSONObject(i)
                // Si tenemos el Transcoding explícito (HLS forzado), lo usamos
                if (s.optString("TranscodingUrl", "").isNotBlank()) {
                    return resolveUrlFromMediaSource(s, channelId, preferHlsFallback = true, forceTranscode = true, liveTv = true, playSessionId = playSessionId)
                }
            }
        } else {
            for (i in 0 until sources.length()) {
                val s = sources.getJSONObject(i)
                // DirectStreamUrl o soporte de DirectPlay/DirectStream
                val hasDirect = s.optString("DirectStreamUrl", "").isNotBlank()
                // A source counts as direct when it has a DirectStreamUrl or reports support for
                // direct play or direct stream.
                val supportsDp = s.optBoolean("SupportsDirectPlay", false) || s.optBoolean("SupportsDirectStream", false)
                if (hasDirect || supportsDp) {
                    return resolveUrlFromMediaSource(s, channelId, preferHlsFallback = false, forceTranscode = false, liveTv = true, playSessionId = playSessionId)
                }
            }
        }

        // Fallback: primer MediaSource
        val chosen = sources.getJSONObject(0)
        // When no source matched, the first one is resolved with the same mode flags. In forced
        // mode it has no TranscodingUrl, so a master.m3u8 URL is built; otherwise the direct chain
        // ends at a Path on the server's host or at the static stream.
        return resolveUrlFromMediaSource(chosen, channelId, preferHlsFallback = forceTranscode, forceTranscode = forceTranscode, liveTv = true, playSessionId = playSessionId)
    }

    /** URL de stream directo de Jellyfin (sin transcode, sirve el broadcast tal cual). */
    fun liveTvStreamUrlFallback(channelId: String): String =
        withApiKey(baseUrl() + "/Videos/$channelId/stream?Static=true")

    /** HLS h264+aac de respaldo. */
    fun liveTvHlsAacFallback(channelId: String): String =
        withApiKey(
            baseUrl() + "/Videos/$channelId/master.m3u8" +
            "?VideoCodec=h264&AudioCodec=aac" +
            "&TranscodingMaxAudioChannels=2" +
            "&SegmentContainer=ts" +
            "&MinSegments=1&BreakOnNonKeyFrames=true"
        )

    suspend fun searchItems(searchTerm: String, limit: Int = 50): List<JellyfinItem> {
        // Trims and URL-encodes the term, so spaces arrive as "+"; a term that is blank after
        // trimming returns an empty list without a request.
        val q = URLEncoder.encode(searchTerm.trim(), "UTF-8")
        if (q.isBlank()) return emptyList()
        return getJsonArray(
            "/Users/${session.userId}/Items?SearchTerm=$q&IncludeItemTypes=Movie,Series,Episode&Recursive=true&Limit=$limit&Fields=Overview,Genres,PrimaryImageAspectRatio,BasicSyncInfo"
        )
    }

    /**
     * Pages through /Items until the cap is reached, the list runs out or the total is met.
     * Example: pageSize 200, maxItems 500 and a reported total of 350 give a first page of 200 and
     * a second of up to 200, after which start reaches 400, which is at least 350, so the loop
     * stops.
     */
    private suspend fun getAllItemsPaginated(
        includeTypes: String,
        recursive: Boolean,
        sortBy: String,
        pageSize: Int,
        maxItems: Int,
        parentId: String? = null,
    ): List<JellyfinItem> {
        val all = mutableListOf<JellyfinItem>()
        var start = 0
        // The page size is clamped to 1–200 and the cap to at least 1, so zero or negative
        // arguments still fetch one item.
        val limit = pageSize.coerceIn(1, 200)
        val cap = maxItems.coerceAtLeast(1)
        while (all.size < cap) {
            val batchLimit = limit.coerceAtMost(cap - all.size)
            // A failed page or a missing Items array ends the loop and keeps what was already
            // fetched.
            val root = getItemsPage(includeTypes, recursive, sortBy, batchLimit, start, parentId) ?: break
            val arr = root.optJSONArray("Items") ?: break
            if (arr.length() == 0) break
            all.addAll(parseItems(arr))
            start += arr.length()
            // A missing TotalRecordCount reads as -1, which is never in 0..start, so only a short
            // or empty page ends the loop.
            val total = root.optInt("TotalRecordCount", -1)
            if (total in 0..start) break
            if (arr.length() < batchLimit) break
        }
        return all
    }

    private suspend fun getItemsPage(
        includeTypes: String,
        recursive: Boolean,
        sortBy: String,
        limit: Int,
        startIndex: Int,
        parentId: String? = null,
    ): JSONObject? {
        // Builds the query by hand; includeTypes, sortBy and parentId are put in without encoding.
        val sb = StringBuilder()
        sb.append("/Users/${session.userId}/Items?")
        if (includeTypes.isNotBlank()) sb.append("IncludeItemTypes=$includeTypes&")
        sb.append("Recursive=$recursive")
        sb.append("&SortBy=$sortBy")
        sb.append("&SortOrder=Ascending")
        sb.append("&Limit=$limit")
        sb.append("&StartIndex=$startIndex")
        sb.append("&Fields=Overview,Genres,PrimaryImageAspectRatio,BasicSyncInfo,CollectionType")
        // Scopes the listing to one parent when an id is given.
        if (parentId != null) sb.append("&ParentId=$parentId")
        return getJson(sb.toString())
    }

    fun primaryImageUrl(itemId: String, tag: String? = null, maxHeight: Int = 450): String {
        // The tag is added only when it is present and not blank; an untagged URL still works,
        // just without a version in the query.
        val tagPart = if (!tag.isNullOrBlank()) "&tag=$tag" else ""
        return withApiKey(baseUrl() + "/Items/$itemId/Images/Primary?maxHeight=$maxHeight&quality=90$tagPart")
    }

    fun backdropImageUrl(itemId: String, tag: String? = null, maxWidth: Int = 1280): String {
        val tagPart = if (!tag.isNullOrBlank()) "&tag=$tag" else ""
        return withApiKey(baseUrl() + "/Items/$itemId/Images/Backdrop?maxWidth=$maxWidth&quality=90$tagPart")
    }

    /**
     * Static=true asks for the file as it is, with no media source id.
     */
    fun streamUrl(itemId: String): String {
        return withApiKey(baseUrl() + "/Videos/$itemId/stream?Static=true")
    }

    /**
     * Returns null for an exception, an unsuccessful status, a blank body or JSON that does not
     * parse.
     */
    private suspend fun getJson(path: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(baseUrl() + path)
                .header("Authorization", authHeader())
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful || text.isBlank()) return@withContext null
                JSONObject(text)
            }
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun getJsonArray(path: String): List<JellyfinItem> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(baseUrl() + path)
                .header("Authorization", authHeader())
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Unlike getJson, a blank body here reaches the JSON parser, which throws; the
                // catch then turns it into an empty list.
                if (!resp.isSuccessful) return@withContext emptyList()
                when {
                    // Accepts both a bare array and an object whose items sit under Items.
                    text.trimStart().startsWith("[") -> parseItems(JSONArray(text))
                    else -> {
                        val arr = JSONObject(text).optJSONArray("Items")
                        if (arr != null) parseItems(arr) else emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun parseItems(arr: JSONArray): List<JellyfinItem> {
        val items = mutableListOf<JellyfinItem>()
        for (i in 0 until arr.length()) {
            // Parsing is all or nothing: an element that is not an object, or an item without Id,
            // throws, and no partial list is returned.
            items.add(parseItem(arr.getJSONObject(i)))
        }
        return items
    }

    private fun parseItem(o: JSONObject): JellyfinItem {
        val genresArr = o.optJSONArray("Genres")
        val genres = mutableListOf<String>()
        if (genresArr != null) {
            for (i in 0 until genresArr.length()) genres.add(genresArr.getString(i))
        }

        val imageTags = o.optJSONObject("ImageTags")
        // Only the Primary image tag is kept, and only when it is not blank.
        val primaryTag = imageTags?.optString("Primary")?.takeIf { it.isNotBlank() }
        val backdropTags = o.optJSONArray("BackdropImageTags")
        // Only the first backdrop tag is used.
        val backdropTag = backdropTags?.takeIf { it.length() > 0 }?.optString(0)?.takeIf { it.isNotBlank() }
        // Channel numbers are read from ChannelNumber and, when that is missing or blank, from
        // Number.
        val channelNumber = o.optString("ChannelNumber", "").takeIf { it.isNotBlank() }
            ?: o.optString("Number", "").takeIf { it.isNotBlank() }
        // CollectionType is read in both capitalised and lower camel case.
        val collectionType = o.optString("CollectionType", "").takeIf { it.isNotBlank() }
            ?: o.optString("collectionType", "").takeIf { it.isNotBlank() }

        val tagsArr = o.optJSONArray("Tags")
        val tags = mutableListOf<String>()
        if (tagsArr != null) {
            for (i in 0 until tagsArr.length()) {
                // Tags are trimmed and blank ones dropped, so applyLiveTvGroupsFromPlaylist treats
                // a channel whose tags are all blank as untagged.
                val t = tagsArr.optString(i, "").trim()
                if (t.isNotBlank()) tags.add(t)
            }
        }
        val externalId = o.optString("ExternalId", "").takeIf { it.isNotBlank() }
        val peopleArr = o.optJSONArray("People")
        // People entries that lack a name, or are not objects, are skipped, which keeps only
        // non-blank names.
        val people = (0 until (peopleArr?.length() ?: 0)).mapNotNull {
            peopleArr!!.optJSONObject(it)?.optString("Name", "")?.takeIf { n -> n.isNotBlank() }
        }
        val userData = o.optJSONObject("UserData")

        // Id is read with getString, so it is the only field whose absence throws; the other
        // fields fall back to empty strings, 0, "Movie" or null.
        return JellyfinItem(
            id = o.getString("Id"),
            name = o.optString("Name", ""),
            overview = o.optString("Overview", ""),
            type = o.optString("Type", "Movie"),
            productionYear = o.optInt("ProductionYear", 0),
            genres = genres,
            communityRating = if (o.has("CommunityRating") && !o.isNull("CommunityRating")) o.getDouble("CommunityRating") else null,
            runTimeTicks = o.optLong("RunTimeTicks", 0),
            seriesId = o.optString("SeriesId", "").takeIf { it.isNotBlank() },
            seasonId = o.optString("SeasonId", "").takeIf { it.isNotBlank() },
            indexNumber = if (o.has("IndexNumber")) o.optInt("IndexNumber") else null,
            parentIndexNumber = if (o.has("ParentIndexNumber")) o.optInt("ParentIndexNumber") else null,
            primaryImageTag = primaryTag,
            backdropImageTag = backdropTag,
            seriesName = o.optString("SeriesName", "").takeIf { it.isNotBlank() },
            channelNumber = channelNumber,
            collectionType = collectionType,
            tags = tags,
            externalId = externalId,
            criticRating = if (o.has("CriticRating") && !o.isNull("CriticRating")) o.getInt("CriticRating") else null,
            people = people,
            playedPercentage = userData?.takeIf { it.has("PlayedPercentage") }?.optDouble("PlayedPercentage"),
        )
    }

    /** Mapa id de item -> grupo de Live TV, leído de /web/cyvilia-livetv-groups.json del servidor. */
    suspend fun fetchLiveTvGroupsFromServerWeb(): Map<String, String> = withContext(Dispatchers.IO) {
        // Any failure gives an empty map, which callers cannot tell apart from a server that has
        // no grouping file.
        try {
            val url = baseUrl() + "/web/cyvilia-livetv-groups.json"
            // The request carries only a User-Agent and no Authorization header.
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "CyviLia/$clientVersion")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyMap()
                val body = resp.body?.string().orEmpty()
                if (body.isBlank()) return@withContext emptyMap()
                parseLiveTvGroupsByItemIdJson(body)
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Reads the byItemId object and normalizes each key by trimming it, lowercasing it and
     * removing hyphens, so an id written with or without dashes, in any case, maps to the same
     * key.
     */
    fun parseLiveTvGroupsByItemIdJson(jsonText: String): Map<String, String> {
        if (jsonText.isBlank()) return emptyMap()
        return try {
            val root = JSONObject(jsonText)
            val obj = root.optJSONObject("byItemId") ?: return emptyMap()
            val out = linkedMapOf<String, String>()
            for (key in obj.keys()) {
                // Values are trimmed, and entries whose group is blank are left out.
                val group = obj.optString(key, "").trim()
                if (group.isNotBlank()) {
                    val normalizedKey = key.trim().lowercase().replace("-", "")
                    // When two keys normalize to the same id, the one that comes later in the JSON
                    // wins.
                    out[normalizedKey] = group
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Descarga la playlist M3U y devuelve MD5 (Net Guid) de la URL de cada canal -> grupo.
     */
    suspend fun fetchM3uPlusGroupTags(playlistUrl: String): Map<String, String> =
        fetchM3uPlusGroupIndex(playlistUrl).byUrlMd5

    /**
     * Runs on the IO dispatcher and hands the work to fetchM3uPlusGroupIndexFrom.
     */
    suspend fun fetchM3uPlusGroupIndex(playlistUrl: String): M3uPlusGroupIndex = withContext(Dispatchers.IO) {
        fetchM3uPlusGroupIndexFrom(playlistUrl)
    }

    fun parseM3uPlusGroupTags(playlistBody: String): Map<String, String> =
        parseM3uPlusGroupIndex(playlistBody).byUrlMd5

    /**
     * Extrae:
     * - [byUrlMd5]: MD5 UTF-16LE (Net Guid) de la URL del canal -> grupo.
     * - [byUnambiguousName]: nombre EXTINF (minúsculas) -> grupo solo si no hay dos grupos distintos
     *   para el mismo nombre.
     */
    fun parseM3uPlusGroupIndex(playlistBody: String): M3uPlusGroupIndex {
        // Keeps insertion order, so iterating the index follows playlist order.
        val md5ToGroup = linkedMapOf<String, String>()
        val nameToGroupCandidates = linkedMapOf<String, MutableSet<String>>()
        // Lines are trimmed and blank lines dropped before parsing, so every line reaching the
        // loop is non-empty.
        val lines = playlistBody.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // Holds the group and title of the latest #EXTINF until the URL line that follows it.
        var pendingGroup: String? = null
        var pendingTitle: String? = null
        // Captures the quoted value of group-title, matching the attribute name in any case.
        val groupRe = Regex("""group-title="([^"]*)""", RegexOption.IGNORE_CASE)
        for (line in lines) {
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // An #EXTINF without a non-blank group-title leaves pendingGroup null, so its
                    // URL line is later dropped.
                    pendingGroup = groupRe.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty().takeIf { it.isNotEmpty() }
                    // The title is whatever follows the last comma, so a line ending in ",Foo,
                    // Bar" gives the title "Bar", and a line ending in a comma gives no title.
                    val comma = line.lastIndexOf(',')
                    pendingTitle = if (comma >= 0 && comma < line.length - 1) {
                        line.substring(comma + 1).trim().takeIf { it.isNotEmpty() }
                    } else {
                        null
                    }
                }
                // The first line after #EXTINF that does not start with "#" is taken as the stream
                // URL; other "#" lines in between keep the pending state.
                !line.startsWith("#") && pendingGroup != null -> {
                    val group = pendingGroup!!
                    if (line.isNotEmpty()) {
                        // Keys are the netGuidMd5 of the exact URL text, so a later entry with the
                        // same URL replaces the earlier group.
                        val serverKey = netGuidMd5(line)
                        md5ToGroup[serverKey] = group
                        md5ToGroup[serverKey.lowercase()] = group
                    }
                    // Each lowercased title collects every group it appears under, so ambiguous
                    // names can be found once the loop ends.
                    pendingTitle?.lowercase()?.takeIf { it.isNotBlank() }?.let { nameKey ->
                        nameToGroupCandidates.getOrPut(nameKey) { linkedSetOf() }.add(group)
                    }
                    pendingGroup = null
                    pendingTitle = null
                }
                // A URL line with no pending group clears any pending title, so the next URL
                // cannot inherit it.
                !line.startsWith("#") -> {
                    pendingGroup = null
                    pendingTitle = null
                }
            }
        }
        val byName = mutableMapOf<String, String>()
        for ((nameKey, groups) in nameToGroupCandidates) {
            // A name that appears under two different groups, for example "News" under both "A"
            // and "B", is left out of the map.
            if (groups.size == 1) {
                byName[nameKey] = groups.first()
            }
        }
        return M3uPlusGroupIndex(byUrlMd5 = md5ToGroup, byUnambiguousName = byName)
    }

    /**
     * A canales sin tags aplica [suffixToGroup] por sufijo de [JellyfinItem.externalId] y, si el canal
     * no tiene ExternalId, [nameToGroup] por nombre de canal.
     */
    fun applyLiveTvGroupsFromPlaylist(
        channels: List<JellyfinItem>,
        suffixToGroup: Map<String, String>,
        nameToGroup: Map<String, String> = emptyMap(),
    ): List<JellyfinItem> {
        // With both maps empty, the original list is returned unchanged.
        if (suffixToGroup.isEmpty() && nameToGroup.isEmpty()) return channels
        return channels.map { ch ->
            if (ch.tags.isNotEmpty()) return@map ch
            val ext = ch.externalId?.trim().orEmpty()
            var suffix = ""
            // The key is the last 32 characters of the ExternalId, lowercased, which is the length
            // of the hex string netGuidMd5 produces. An ExternalId of 40 characters is matched on
            // its final 32.
            if (ext.length >= 32) {
                suffix = ext.takeLast(32).lowercase()
            }
            val fromExt = when {
                suffix.isEmpty() -> null
                else -> suffixToGroup[suffix] ?: suffixToGroup[suffix.lowercase()]
            }
            val group = fromExt?.takeIf { it.isNotBlank() }
                ?: if (ext.isBlank() && nameToGroup.isNotEmpty()) {
                    val nameKey = ch.name.trim().lowercase()
                    nameToGroup[nameKey]?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
            if (group != null) {
                // A matched group replaces the empty tag list with a single trimmed tag.
                ch.copy(tags = listOf(group.trim()))
            } else {
                ch
            }
        }
    }

    internal fun parseError(body: String, code: Int): String {
        // Reads message, then Message, then error from a JSON body; a body that is not JSON gives
        // an empty server message.
        val serverMsg = try {
            val json = JSONObject(body)
            json.optString("message", "")
                .ifBlank { json.optString("Message", "") }
                .ifBlank { json.optString("error", "") }
        } catch (e: Exception) {
            ""
        }
        // Only 400, 401, 403, 404 and the 5xx range have fixed texts.
        val friendly = when (code) {
            400 ->
                "Petición rechazada (HTTP 400). Comprueba usuario/contraseña o que el servidor Jellyfin 12 acepte la cabecera Authorization."
            401 -> "Usuario o contraseña incorrectos"
            403 -> "Acceso denegado. Revisa permisos del usuario en Jellyfin."
            404 -> "Servidor o ruta no encontrada (HTTP 404). Revisa la URL del servidor."
            in 500..599 -> "Error del servidor Jellyfin (HTTP $code). Inténtalo más tarde."
            else -> null
        }
        return when {
            // When both are present they are joined: a 401 with message "x" gives "Usuario o
            // contraseña incorrectos (x)". A 418 with no message gives "No se pudo conectar (HTTP
            // 418)".
            serverMsg.isNotBlank() && friendly != null -> "$friendly ($serverMsg)"
            serverMsg.isNotBlank() -> serverMsg
            friendly != null -> friendly
            else -> "No se pudo conectar (HTTP $code)"
        }
    }

    /**
     * Group lookups built from a playlist: one keyed by netGuidMd5 of each stream URL, and one
     * keyed by lowercased channel title for names found under only one group.
     */
    data class M3uPlusGroupIndex(
        val byUrlMd5: Map<String, String>,
        val byUnambiguousName: Map<String, String>,
    )

    companion object {
        const val DEFAULT_M3U_PLUS_PLAYLIST_URL =
            "http://203.0.113.30:80/playlist/demo_user/YOUR_PASSWORD/m3u_plus?output=ts"

        /**
         * UTF-16LE(input) -> MD5 -> orden de bytes de un Guid .NET, en hexadecimal.
         */
        fun netGuidMd5(input: String): String {
            // The digest is taken over the UTF-16LE bytes, not UTF-8, so the same URL gives a
            // different key under any other encoding.
            val md = MessageDigest.getInstance("MD5")
            val utf16 = input.toByteArray(Charsets.UTF_16LE)
            val h = md.digest(utf16)
            fun swap(i: Int, j: Int) {
                val t = h[i]
                h[i] = h[j]
                h[j] = t
            }
            // .NET stores the first three Guid fields little-endian, so bytes 0–3 are reversed and
            // bytes 4–5 and 6–7 are swapped, while bytes 8–15 keep their order.
            swap(0, 3)
            swap(1, 2)
            swap(4, 5)
            swap(6, 7)
            // Each byte becomes two lowercase hex digits, for a 32-character string.
            return h.joinToString("") { "%02x".format(it) }
        }
    }
}
