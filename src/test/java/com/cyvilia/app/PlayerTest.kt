/*
 * Robolectric tests drive PlayerActivity and the VLC live screen against MockWebServer routes
 * built by scriptedServer, after logIn has stored a session with token "tok" for user "u1". Each
 * test launches its screen through the Activities rule, which closes it afterwards, and then polls
 * with runUntil, because loading happens off the test thread. The ExoPlayer is read by reflection
 * from the activity's private "player" field. ContinueWatchingStore carries the saved position
 * into the player and back out of it. The tests cover the stream URL, resuming and saving, the
 * single HLS retry, the live fallback order and formatTime.
 */
package com.cyvilia.app

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.ui.player.PlayerActivity
import com.cyvilia.app.ui.player.VlcLivePlayerScreen
import com.cyvilia.app.ui.player.formatTime
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val activities = Activities()

    /**
     * ContinueWatchingStore instances built on this context before launch and after leaving must
     * hold the same progress the player uses, which the first test asserts.
     */
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun ActivityScenario<PlayerActivity>.exoPlayer(): ExoPlayer? {
        var value: ExoPlayer? = null
        // onActivity runs on the main thread and returns after the block, so value is set by then.
        // The cast is nullable because the field is null until a player exists, and renaming the
        // field makes getDeclaredField throw.
        onActivity { value = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(it) as ExoPlayer? }
        return value
    }

    /** Lets time pass for the players' own threads and the main looper until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // Each round checks done() first, so a condition that already holds costs nothing.
        // Otherwise it advances the main looper clock by 50 ms, waits for Compose and sleeps 10 ms
        // of real time so other threads progress. After 1000 rounds it fails.
        repeat(1000) {
            if (done()) return
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Movie m1, whose PlaybackInfo offers a direct stream, and the media answers. */
    private fun movieServer(vararg media: Pair<String, Any>) = scriptedServer(
        "/Users/u1/Items/m1" to """{"Id":"m1","Name":"El faro","Type":"Movie"}""",
        "/Items/m1/PlaybackInfo" to """{"MediaSources":[{"Id":"m1","SupportsDirectPlay":true,
            "DirectStreamUrl":"/Videos/m1/stream?Static=true&MediaSourceId=m1"}]}""",
        *media,
    )

    /**
     * The !! operators throw if no item is loaded, so call this only after the player has its
     * media. The value is the mime type set on the MediaItem, not one sniffed from the bytes.
     */
    private fun ExoPlayer.mimeType(): String? = currentMediaItem!!.localConfiguration!!.mimeType

    @Test
    fun aMoviePlaysTheServersStreamFromTheSavedPositionAndLeavingKeepsWhereItGot() {
        val server = movieServer("/Videos/m1/stream" to clipResponse())
        logIn(server)
        // Saves 2,000 ms of a 6,000 ms item; the null argument is the same one getProgress takes
        // below.
        ContinueWatchingStore(context).saveProgress("m1", null, 2_000, 6_000)
        val scenario = activities.player("m1")
        // Duration stays C.TIME_UNSET, which is negative, until the clip is parsed, so a value
        // above 0 means the media has loaded.
        runUntil { scenario.exoPlayer()?.let { it.duration > 0 } == true }
        val player = scenario.exoPlayer()!!
        scenario.onActivity {
            // The expected URI is DirectStreamUrl from PlaybackInfo, resolved against the server
            // with ApiKey=tok from logIn appended.
            assertEquals(
                server.url("/Videos/m1/stream?Static=true&MediaSourceId=m1&ApiKey=tok").toString(),
                player.currentMediaItem!!.localConfiguration!!.uri.toString(),
            )
            // The URL has no file extension, so MP2T here means the activity set the type on the
            // item itself.
            assertEquals(MimeTypes.VIDEO_MP2T, player.mimeType())
            assertTrue(player.currentPosition >= 2_000)
            player.seekTo(4_000)
            it.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        }
        // Back after seekTo(4_000) must save 4,000, the current position, not the 2,000 it resumed
        // from.
        assertEquals(4_000, ContinueWatchingStore(context).getProgress("m1", null)!!.positionMs)
    }

    @Test
    fun fastForwardBeforeTheDurationIsKnownGoesAheadOfTheSavedPosition() {
        // Delaying the headers by 3 s keeps the duration unknown while the key is pressed.
        val server = movieServer("/Videos/m1/stream" to clipResponse().setHeadersDelay(3, TimeUnit.SECONDS))
        logIn(server)
        ContinueWatchingStore(context).saveProgress("m1", null, 2_000, 6_000)
        val scenario = activities.player("m1")
        runUntil { scenario.exoPlayer() != null }
        val player = scenario.exoPlayer()!!
        scenario.onActivity {
            assertEquals(C.TIME_UNSET, player.duration)
            it.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            // 2,000 saved plus a 10,000 ms step gives 12,000. The step counts from the saved
            // position, even though nothing has loaded, and it is not capped by an unknown
            // duration.
            assertEquals(12_000, player.currentPosition)
        }
    }

    @Test
    fun aFailedMovieStreamIsRetriedOnceWithForcedHlsAndTheOldPlayerIsReleased() {
        // The 300 ms delay before the 404 leaves the first player in place long enough for
        // runUntil to capture it. The playlist's stream.ts resolves to /Videos/m1/stream.ts, which
        // serves the clip.
        val server = movieServer(
            "/Videos/m1/stream" to MockResponse().setResponseCode(404).setHeadersDelay(300, TimeUnit.MILLISECONDS),
            "/Videos/m1/master.m3u8" to MockResponse().setBody(
                "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nstream.ts\n#EXT-X-ENDLIST\n"
            ),
            "/Videos/m1/stream.ts" to clipResponse(),
        )
        logIn(server)
        val scenario = activities.player("m1")
        runUntil { scenario.exoPlayer() != null }
        val first = scenario.exoPlayer()!!
        // Waits for a second, distinct player that has loaded, because the first one alone never
        // gets a duration.
        runUntil { scenario.exoPlayer().let { it != null && it !== first && it.duration > 0 } }
        val second = scenario.exoPlayer()!!
        assertTrue(first.isReleased)
        assertFalse(second.isReleased)
        scenario.onActivity { assertEquals(MimeTypes.APPLICATION_M3U8, second.mimeType()) }
        val playbackInfos = server.requests().filter { it.path!!.startsWith("/Items/m1/PlaybackInfo") }
        // requests() drains what was recorded. This expects exactly two PlaybackInfo calls, in
        // order: the first asks for direct play and the retry does not.
        assertEquals(listOf(true, false), playbackInfos.map { it.body.readUtf8().contains("\"EnableDirectPlay\":true") })
    }

    @Test
    fun aLiveChannelStartsOnVlcThenFallsBackToExoAndHlsBeforeGivingUp() {
        val server = scriptedServer(
            "/Users/u1/Items/ch1" to """{"Id":"ch1","Name":"Noticias 24","Type":"TvChannel"}""",
            "/Items/ch1/PlaybackInfo" to """{"MediaSources":[{"Id":"ch1","SupportsDirectStream":true,
                "DirectStreamUrl":"/Videos/ch1/stream?Static=true&MediaSourceId=ch1"}]}""",
            "/Videos/ch1/stream" to MockResponse().setResponseCode(503),
        )
        logIn(server)
        activities.player("ch1")
        runUntil { rule.onAllNodes(hasText("No se pudo reproducir «Noticias 24»", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The stand-in for libVLC is the one without the app's browser user agent.
        val steps = server.requests().filter { it.path!!.startsWith("/Videos/") }.map {
            (if (it.getHeader("User-Agent")!!.startsWith("Mozilla")) "exo " else "vlc ") + it.requestUrl!!.encodedPath
        }.distinct()
        // distinct() counts repeated requests by one player for one path once. The list therefore
        // checks the order of first attempts: VLC direct, Exo direct, Exo HLS, VLC HLS, then the
        // error text.
        assertEquals(
            listOf("vlc /Videos/ch1/stream", "exo /Videos/ch1/stream", "exo /Videos/ch1/master.m3u8", "vlc /Videos/ch1/master.m3u8"),
            steps,
        )
    }

    @Test
    fun vlcReportsTheErrorOfEachChannelItIsGiven() {
        // With no routes every path gets 404, so each URL produces an error.
        val server = scriptedServer()
        // Holding the URL in state makes the change below recompose the same screen with a new
        // channel.
        val url = mutableStateOf(server.url("/Videos/ch1/stream").toString())
        val errors = mutableListOf<String>()
        activities.main().onActivity {
            it.setContent { VlcLivePlayerScreen("Noticias 24", url.value, onVlcReady = {}, onBack = {}, onPlaybackError = { e -> errors += e }) }
        }
        runUntil { errors.size == 1 }
        url.value = server.url("/Videos/ch2/stream").toString()
        runUntil { errors.size == 2 }
        // The second channel's error is reported even though its text equals the first.
        assertEquals(errors[0], errors[1])
    }

    @Test
    fun formatTimeShowsHoursOnlyWhenThereAreAny() {
        // A negative time shows as "0:00". 125,000 ms is 2 min 5 s, so "2:05". 3,725,000 ms is 1 h
        // 2 min 5 s, so "1:02:05", with minutes padded once hours appear.
        assertEquals("0:00", formatTime(-5))
        assertEquals("2:05", formatTime(125_000))
        assertEquals("1:02:05", formatTime(3_725_000))
    }
}
