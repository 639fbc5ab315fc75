package com.cyvilia.app

import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.jellyfin.AuthResult
import com.cyvilia.app.jellyfin.SessionStore
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The sample clip the stand-in server serves, reused here as test data. */
val sampleClip: ByteArray by lazy { File("stubs/jellyfin/media/sample.ts").readBytes() }

/**
 * A MockWebServer answering by path (without the query): each test scripts its own answers.
 * A value is a JSON body, or a MockResponse; unknown paths get 404.
 */
fun scriptedServer(vararg routes: Pair<String, Any>): MockWebServer {
    val byPath = routes.toMap()
    return MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                when (val answer = byPath[request.requestUrl!!.encodedPath]) {
                    is MockResponse -> answer
                    is String -> MockResponse().setBody(answer).setHeader("Content-Type", "application/json")
                    else -> MockResponse().setResponseCode(404)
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
