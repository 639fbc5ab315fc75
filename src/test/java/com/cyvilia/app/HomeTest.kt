/*
 * Compose UI tests of the home and search screens against a fake Jellyfin library under
 * Robolectric. library() scripts answers for resume, latest, search, movies, series, two library
 * folders, a music folder and three live channels. It then logs in and opens the main activity, so
 * each test starts on a loaded home page. The first test checks row order, which libraries get
 * rows, and the fallback to the cache once the server stops. The second checks that search lists
 * each merged match once.
 */
package com.cyvilia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.data.MediaRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A Jellyfin library with every kind of row; tall enough for all rows to be composed at once. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h3000dp")
class HomeTest {
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val activities = Activities()

    private val faro = """{"Id":"m1","Name":"El último faro","Type":"Movie","ProductionYear":2021}"""
    private val ruta = """{"Id":"m2","Name":"Ruta al norte","Type":"Movie","Overview":"Un viaje por el valle"}"""
    private val serie = """{"Id":"s1","Name":"Valle Sereno","Type":"Series"}"""
    /**
     * molino comes back from Resume with a PlayedPercentage of 50.
     */
    private val molino = """{"Id":"e2","Name":"El molino","Type":"Episode","SeriesName":"Valle Sereno","UserData":{"PlayedPercentage":50}}"""

    private fun library(): MockWebServer = scriptedServer(
        "/Users/u1/Items/Resume" to """{"Items":[$molino]}""",
        "/Users/u1/Items/Latest" to "[$faro]",
        "/Users/u1/Items?SearchTerm=valle" to """{"Items":[$serie,$molino]}""",
        "/Users/u1/Items?IncludeItemTypes=Movie&" to """{"Items":[$faro,$ruta],"TotalRecordCount":2}""",
        "/Users/u1/Items?IncludeItemTypes=Series&" to """{"Items":[$serie],"TotalRecordCount":1}""",
        "/Users/u1/Items?ParentId=lib-movies" to """{"Items":[$faro,$ruta],"TotalRecordCount":2}""",
        "/Users/u1/Items?ParentId=lib-docs" to
            """{"Items":[{"Id":"v1","Name":"Océanos de cristal","Type":"Video"}],"TotalRecordCount":1}""",
        "/Users/u1/Views" to """{"Items":[
            {"Id":"lib-movies","Name":"Películas","Type":"CollectionFolder","CollectionType":"movies"},
            {"Id":"lib-docs","Name":"Documentales","Type":"CollectionFolder","CollectionType":"homevideos"},
            {"Id":"lib-music","Name":"Música","Type":"CollectionFolder","CollectionType":"music"}]}""",
        "/LiveTv/Channels" to """{"Items":[
            {"Id":"c1","Name":"Noticias 24","Type":"TvChannel","Tags":["noticias"]},
            {"Id":"c2","Name":"Canal Local","Type":"TvChannel"},
            {"Id":"c3","Name":"Valle TV","Type":"TvChannel","Tags":["Deportes"]}],"TotalRecordCount":3}""",
    ).also { logIn(it); activities.main() }

    /**
     * Top edge of the one node with this text, used to compare row order; fetchSemanticsNode fails
     * unless exactly one node matches.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun homeShowsEveryRowAndFallsBackToTheCacheWhenTheServerIsGone() {
        val server = library()
        rule.waitForText("Jellyfin")
        // The Seguir viendo heading sits above the first 'Valle Sereno · El molino' card, so the
        // resume row comes first.
        assertTrue(top("Seguir viendo") < rule.onAllNodesWithText("Valle Sereno · El molino").onFirst().fetchSemanticsNode().boundsInRoot.top)
        // Expected top-to-bottom order: channel categories in alphabetical order with Sin
        // categoría last, then Novedades, Series, Películas and Documentales.
        val rows = listOf("Deportes", "Noticias", "Sin categoría", "Novedades", "Series", "Películas", "Documentales")
        assertEquals(rows, rows.sortedBy(::top))
        rule.onAllNodesWithText("El último faro").assertCountEquals(3) // hero, Novedades, Películas
        // The music library gets no row, and its items are never requested.
        assertEquals(0, rule.onAllNodesWithText("Música").fetchSemanticsNodes().size)
        assertTrue(server.requests().none { it.path!!.contains("lib-music") })

        // With the server down the refresh fails, so home must reload from the cache, marked
        // '(caché)', and still show the Documentales row.
        server.shutdown()
        rule.onNodeWithContentDescription("Actualizar").performClick()
        rule.waitForText("Jellyfin (caché)")
        rule.onNodeWithText("Documentales").assertExists()
    }

    @Test
    fun searchMergesServerHitsChannelsAndCatalogMatchesOnceAndIgnoresABlankQuery() {
        val server = library()
        rule.waitForText("Jellyfin")
        rule.onNodeWithContentDescription("Buscar").performClick()
        rule.waitForText("Buscar")
        // 'valle' matches the server's series and episode, the channel Valle TV, and the catalog
        // movie 'Ruta al norte' through its overview.
        rule.onNodeWithText("Buscar").performTextInput("valle")
        rule.waitForText("Valle TV")
        for (title in listOf("Valle Sereno", "Valle Sereno · El molino", "Valle TV", "Ruta al norte")) {
            // Each title appears exactly once, so the merged results hold no duplicates.
            rule.onAllNodesWithText(title).assertCountEquals(1)
        }
        // Called for its side effect before the blank search, so the count of 0 below refers only
        // to that search.
        server.requests()
        // A query made only of spaces returns no results and sends no request.
        assertTrue(runBlocking { MediaRepository(ApplicationProvider.getApplicationContext()).search("  ") }.isEmpty())
        assertEquals(0, server.requests().size)
    }
}
