package com.cyvilia.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.ui.player.PlayerActivity
import com.cyvilia.app.jellyfin.AuthResult
import com.cyvilia.app.jellyfin.SessionStore
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.rules.ExternalResource

/** The sample clip the stand-in server serves, reused here as test data. */
val sampleClip: ByteArray by lazy { File("stubs/jellyfin/media/sample.ts").readBytes() }

/**
 * A MockWebServer scripted per test. A key "path" answers that path; "path?part" answers it only
 * when the query holds part; the first matching key wins. A value is a JSON body or a MockResponse;
 * anything else gets 404.
 */
fun scriptedServer(vararg routes: Pair<String, Any>): MockWebServer {
    return MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val answer = routes.firstOrNull { (key, _) ->
                    key.substringBefore('?') == url.encodedPath &&
                        url.encodedQuery.orEmpty().contains(key.substringAfter('?', ""))
                }?.second
                return when (answer) {
                    is MockResponse -> answer
                    is String -> MockResponse().setBody(answer).setHeader("Content-Type", "application/json")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }
}

fun clipResponse(): MockResponse =
    MockResponse().setBody(Buffer().write(sampleClip)).setHeader("Content-Type", "video/mp2t")

/** Stores a session for [server], as a login would. */
fun logIn(server: MockWebServer) {
    SessionStore(ApplicationProvider.getApplicationContext())
        .saveLogin(server.url("/").toString(), AuthResult("tok", "u1", "ana"))
}

/** Every request the server got so far. */
fun MockWebServer.requests(): List<RecordedRequest> =
    generateSequence { takeRequest(0, TimeUnit.SECONDS) }.toList()

/** Waits (on the app's own threads too) until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Launches activities and closes them after the test, so that no composition outlives its test. */
class Activities : ExternalResource() {
    private val open = mutableListOf<ActivityScenario<*>>()

    fun main(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { open += it }

    fun player(contentId: String): ActivityScenario<PlayerActivity> = ActivityScenario.launch<PlayerActivity>(
        Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_CONTENT_ID, contentId)
    ).also { open += it }

    override fun after() = open.forEach { it.close() }
}
