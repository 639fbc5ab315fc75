/*
 * Robolectric tests of MainActivity's first screen: the connection form, a login against a
 * scripted server, the demo catalog behind Cancel and dropping a cached catalog on a new login.
 * connect launches the activity, fills the three fields found by their on-screen text and presses
 * Conectar. Outcomes are read from the screen texts, from SessionStore and from the server's
 * request count.
 */
package com.cyvilia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.data.Catalog
import com.cyvilia.app.data.CatalogCache
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.ContentType
import com.cyvilia.app.jellyfin.SessionStore
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tall enough for every home row to be composed at once. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2400dp")
class StartAndLoginTest {
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val activities = Activities()

    /**
     * This launches MainActivity itself, so a test that calls it must not launch one first. It
     * finds the fields by their visible labels, so changing a label breaks every login test.
     */
    private fun connect(server: String, user: String, password: String) {
        activities.main()
        rule.onNodeWithText("Servidor (http://host:8096)").performTextInput(server)
        rule.onNodeWithText("Usuario").performTextInput(user)
        rule.onNodeWithText("Contraseña").performTextInput(password)
        rule.onNodeWithText("Conectar").performClick()
    }

    @Test
    fun withoutSessionTheAppStartsOnTheConnectionScreen() {
        // Nothing calls logIn here, so no session is stored and the form is expected.
        activities.main()
        rule.onNodeWithText("Conectar con Jellyfin").assertExists()
    }

    @Test
    fun goodCredentialsKeepTheSessionAndOpenJellyfinHome() {
        // The stored token and user id must come from AccessToken and User.Id of this reply.
        // "Jellyfin" on screen is taken as the sign that home has opened.
        val server = scriptedServer(
            "/Users/AuthenticateByName" to """{"AccessToken":"t1","User":{"Id":"u1","Name":"Ana"}}""",
        )
        connect(server.url("/").toString(), "ana", "secreto")
        rule.waitForText("Jellyfin")
        val session = SessionStore(ApplicationProvider.getApplicationContext())
        assertTrue(session.isLoggedIn)
        assertEquals("t1", session.accessToken)
        assertEquals("u1", session.userId)
    }

    @Test
    fun aWrongPasswordShowsTheServersRefusal() {
        // A 401 must turn into the wrong-credentials text and leave no session behind.
        val server = scriptedServer("/Users/AuthenticateByName" to MockResponse().setResponseCode(401))
        connect(server.url("/").toString(), "ana", "mal")
        rule.waitForText("Usuario o contraseña incorrectos")
        assertFalse(SessionStore(ApplicationProvider.getApplicationContext()).isLoggedIn)
    }

    @Test
    fun aBlankServerUrlAsksForItWithoutARequest() {
        // The server has no routes and is only there to show that nothing reached it.
        val server = scriptedServer()
        connect("", "ana", "secreto")
        rule.onNodeWithText("Indica la URL del servidor y el usuario").assertExists()
        // The user name is filled in, so a blank URL alone brings up the message, and it is
        // checked before any request is made.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun cancelShowsTheDemoCatalog() {
        activities.main()
        // Cancel without logging in must show the demo rows and one of their titles.
        rule.onNodeWithText("Cancelar").performClick()
        rule.waitForText("Demo")
        rule.onNodeWithText("Novedades").assertExists()
        rule.onNodeWithText("Películas").assertExists()
        rule.onNodeWithText("Series").assertExists()
        rule.onNodeWithText("Valle Sereno").assertExists()
    }

    @Test
    fun aNewLoginDropsTheFormerServersCatalog() {
        // Seeds the cache with an item that the new server does not have.
        CatalogCache(ApplicationProvider.getApplicationContext()).save(
            Catalog(null, listOf(CatalogItem("old", "Faro viejo", "", ContentType.MOVIE, "", 0, "", "", "", false)))
        )
        val server = scriptedServer(
            "/Users/AuthenticateByName" to """{"AccessToken":"t1","User":{"Id":"u1","Name":"Ana"}}""",
            // An item without Id fails the refresh: home then shows whatever cache there is.
            "/Users/u1/Items" to """{"Items":[{"Name":"sin id"}]}""",
        )
        connect(server.url("/").toString(), "ana", "secreto")
        rule.waitForText("Jellyfin")
        // The refresh fails, so home falls back to the cache. The old item is absent only if the
        // login cleared that cache.
        rule.onNodeWithText("Faro viejo").assertDoesNotExist()
    }
}
