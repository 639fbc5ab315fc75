/*
 * Unit tests of JellyfinApi against MockWebServer under Robolectric. They cover M3U group tagging
 * of live channels, the .NET GUID byte order of netGuidMd5, paging limits, error messages, and
 * which PlaybackInfo source gives the stream URL. api() logs the session in to the given server
 * before building the client; the stored token appears as ApiKey=tok in the expected URLs.
 * channel() builds a TvChannel JellyfinItem with only id, name, tags and externalId set.
 */
package com.cyvilia.app

import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.jellyfin.JellyfinApi
import com.cyvilia.app.jellyfin.JellyfinItem
import com.cyvilia.app.jellyfin.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JellyfinApiTest {
    private fun api(server: MockWebServer): JellyfinApi {
        logIn(server)
        return JellyfinApi(SessionStore(ApplicationProvider.getApplicationContext()))
    }

    private fun channel(id: String, name: String, externalId: String? = null, tags: List<String> = emptyList()) =
        JellyfinItem(id, name, "", "TvChannel", 0, emptyList(), null, 0, null, null, null, null, null, null,
            null, null, null, tags, externalId)

    /**
     * items(200, 2) gives {"Id":"i200"},{"Id":"i201"}.
     */
    private fun items(from: Int, count: Int) = (from until from + count).joinToString(",") { """{"Id":"i$it"}""" }

    @Test
    fun m3uGroupsTagChannelsByExternalIdSuffixAndByNameOnlyWithoutExternalId() = runBlocking {
        val uno = "http://iptv.example/live/1.ts"
        val server = scriptedServer(
            "/playlist.m3u" to "#EXTM3U\n#EXTINF:-1 group-title=\"Noticias\",Canal Uno\n$uno\n" +
                "#EXTINF:-1 group-title=\"Cine\",Canal Dos\nhttp://iptv.example/live/2.ts\n",
        )
        val api = api(server)
        // The playlist is indexed by an MD5 of each stream URL and by the channel names that map
        // to a single group.
        val index = api.fetchM3uPlusGroupIndex(server.url("/playlist.m3u").toString())
        // 'a' matches by an externalId of 'm3u_' plus netGuidMd5 of its URL despite its other
        // name. 'b' has no externalId and matches by name. 'c' has an externalId that matches no
        // URL, so it gets no tags although its name matches. 'd' keeps its own tag 'Propio'.
        val tagged = api.applyLiveTvGroupsFromPlaylist(
            listOf(
                channel("a", "Otro nombre", externalId = "m3u_" + JellyfinApi.netGuidMd5(uno)),
                channel("b", "Canal Dos"),
                channel("c", "Canal Dos", externalId = "f".repeat(32)),
                channel("d", "Canal Uno", tags = listOf("Propio")),
            ),
            index.byUrlMd5,
            index.byUnambiguousName,
        )
        assertEquals(listOf(listOf("Noticias"), listOf("Cine"), emptyList(), listOf("Propio")), tagged.map { it.tags })
    }

    /**
     * The expected string is the MD5 in .NET Guid order: the first 4 bytes reversed, the next two
     * 2-byte groups each reversed, the last 8 bytes unchanged.
     */
    @Test
    fun netGuidMd5UsesTheDotNetGuidByteOrder() {
        // MD5 of the UTF-16LE bytes is a236ff82 7620 30c5 e19c4fa56e094060.
        assertEquals("82ff36a22076c530e19c4fa56e094060", JellyfinApi.netGuidMd5("http://iptv.example/live/1.ts"))
    }

    @Test
    fun pagingStopsAtTheTotalTheCapAShortOrEmptyPageAndABareArray() = runBlocking {
        val server = scriptedServer(
            "/Users/u1/Items?StartIndex=0&Fields=Overview,Genres,PrimaryImageAspectRatio,BasicSyncInfo,CollectionType&ParentId=p1" to
                """{"Items":[${items(0, 200)}],"TotalRecordCount":250}""",
            "/Users/u1/Items?StartIndex=200&Fields=Overview,Genres,PrimaryImageAspectRatio,BasicSyncInfo,CollectionType&ParentId=p1" to
                """{"Items":[${items(200, 50)}],"TotalRecordCount":250}""",
            "/Users/u1/Items?IncludeItemTypes=Movie&" to """{"Items":[${items(0, 3)}],"TotalRecordCount":10}""",
            "/Users/u1/Items?IncludeItemTypes=Series&Recursive=true&SortBy=SortName&SortOrder=Ascending&Limit=200&StartIndex=0&" to
                """{"Items":[${items(0, 200)}]}""",
            "/Users/u1/Items?IncludeItemTypes=Series&" to """{"Items":[]}""",
            "/LiveTv/Channels" to "[${items(0, 2)}]",
        )
        val api = api(server)
        // Parent paging: pages of 200 and 50 reach the TotalRecordCount of 250 in two requests.
        assertEquals(250, api.getItemsUnderParent("p1").size)
        assertEquals(2, server.requests().size)
        // A cap of 3 stops after the first page, although the total is 10.
        assertEquals(3, api.getMovies(3).size)
        assertEquals(1, server.requests().size)
        // With no total, paging goes on until the empty second page, giving 200 of the 500 asked
        // for.
        assertEquals(200, api.getSeries(500).size)
        assertEquals(2, server.requests().size)
        // A bare JSON array is read as one complete page.
        assertEquals(2, api.getLiveTvChannels().size)
        assertEquals(1, server.requests().size)
    }

    @Test
    fun parseErrorNamesKnownStatusesAndKeepsTheServersMessage() {
        val api = JellyfinApi(SessionStore(ApplicationProvider.getApplicationContext()))
        // 401 gets a fixed text with the lowercase 'message' in parentheses. A 503 with no body
        // gets the server-error text. Another status shows 'Message' as is, or 'No se pudo
        // conectar (HTTP n)' when the body is not JSON.
        assertEquals("Usuario o contraseña incorrectos (Invalid)", api.parseError("""{"message":"Invalid"}""", 401))
        assertEquals("Error del servidor Jellyfin (HTTP 503). Inténtalo más tarde.", api.parseError("", 503))
        assertEquals("tetera", api.parseError("""{"Message":"tetera"}""", 418))
        assertEquals("No se pudo conectar (HTTP 418)", api.parseError("<html>", 418))
    }

    @Test
    fun theStreamUrlComesFromTheMediaSourceThatFitsTheMode() = runBlocking {
        val server = scriptedServer(
            "/Items/live/PlaybackInfo" to """{"PlaySessionId":"ps 1","MediaSources":[
                {"Id":"a","Path":"http://other.example/a.ts"},
                {"Id":"b","DirectStreamUrl":"/Videos/live/stream?Static=true&MediaSourceId=b"},
                {"Id":"c","TranscodingUrl":"/Videos/live/master.m3u8?MediaSourceId=c"}]}""",
            "/Items/bare/PlaybackInfo" to """{"PlaySessionId":"ps 1","MediaSources":[{"Id":"s","LiveStreamId":"l 1"}]}""",
            "/Items/vod/PlaybackInfo" to """{"MediaSources":[{"Id":"v","Path":"http://nas.example/v.mkv"}]}""",
        )
        val api = api(server)
        val base = server.url("/").toString().trimEnd('/')
        // Direct mode takes the source with a DirectStreamUrl ('b') rather than 'a', which has
        // only a Path, resolves it against the server and appends ApiKey.
        assertEquals("$base/Videos/live/stream?Static=true&MediaSourceId=b&ApiKey=tok", api.getLiveTvPlaybackUrl("live"))
        // forceTranscode picks the source with a TranscodingUrl ('c').
        assertEquals("$base/Videos/live/master.m3u8?MediaSourceId=c&ApiKey=tok", api.getLiveTvPlaybackUrl("live", forceTranscode = true))
        // When no source offers a URL, a master.m3u8 URL is built from the media source, live
        // stream and play session ids, with spaces form-encoded as '+' ('l 1' becomes 'l+1').
        assertEquals(
            "$base/Videos/bare/master.m3u8?MediaSourceId=s&LiveStreamId=l+1&PlaySessionId=ps+1&VideoCodec=h264&AudioCodec=aac" +
                "&TranscodingMaxAudioChannels=2&SegmentContainer=ts&MinSegments=1&BreakOnNonKeyFrames=true&ApiKey=tok",
            api.getLiveTvPlaybackUrl("bare", forceTranscode = true),
        )
        // For playback that is not live, the source's Path is returned unchanged, with no key
        // appended.
        assertEquals("http://nas.example/v.mkv", api.getPlaybackUrl("vod"))
    }
}
