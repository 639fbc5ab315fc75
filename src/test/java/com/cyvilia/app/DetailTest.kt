/*
 * Compose UI tests of the detail screen, run under Robolectric with a tall screen and a
 * StandardTestDispatcher, so coroutines advance only while the rule waits. Activities launches the
 * main activity, and scriptedServer with logIn provide a fake Jellyfin server. Playback is checked
 * by reading the next activity Robolectric recorded as started, rather than running the player.
 * The tests cover resuming a demo movie, loading a series' episodes with their saved progress, and
 * an unknown id.
 */
package com.cyvilia.app

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.ui.detail.DetailScreen
import com.cyvilia.app.ui.player.PlayerActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2400dp")
class DetailTest {
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val activities = Activities()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The (content id, episode id) the player was started with. */
    private fun startedPlayback(): Pair<String?, String?> {
        // Robolectric records started activities; this takes the next one and fails unless it is
        // PlayerActivity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra(PlayerActivity.EXTRA_CONTENT_ID) to intent.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID)
    }

    @Test
    fun aMovieWithSavedProgressResumesAndPlaysAsItself() {
        // 65 000 ms of 600 000 is about 11%, so it is kept, and it reads as 'Continuar desde 1:05'
        // (65 s is 1 min 5 s).
        ContinueWatchingStore(app).saveProgress("demo-ruta", null, 65_000, 600_000)
        activities.main()
        // Cancelling the server dialog leaves the app on the demo catalog, where 'demo-ruta'
        // lives.
        rule.onNodeWithText("Cancelar").performClick()
        rule.waitForText("Ruta al norte")
        rule.onAllNodesWithText("Ruta al norte").onLast().performClick() // in Películas
        rule.waitForText("▶  Continuar desde 1:05")
        rule.onNodeWithText("▶  Continuar desde 1:05").performClick()
        // A movie resumes as itself, with no episode id.
        assertEquals("demo-ruta" to null, startedPlayback())
    }

    @Test
    fun aSeriesLoadsItsEpisodesFromTheServerWithTheirProgress() {
        val server = scriptedServer(
            "/Users/u1/Items?IncludeItemTypes=Series&" to """{"Items":[{"Id":"s1","Name":"Valle Sereno","Type":"Series"}]}""",
            "/Users/u1/Items/s1" to """{"Id":"s1","Name":"Valle Sereno","Type":"Series"}""",
            "/Shows/s1/Episodes" to """{"Items":[
                {"Id":"e1","Name":"La llegada","Type":"Episode","ParentIndexNumber":1,"IndexNumber":1},
                {"Id":"e2","Name":"El molino","Type":"Episode","ParentIndexNumber":1,"IndexNumber":2}]}""",
        )
        logIn(server)
        // 30 000 of 60 000 ms for episode e2 should appear as a bar at 0.5.
        ContinueWatchingStore(app).saveProgress("s1", "e2", 30_000, 60_000)
        activities.main()
        rule.waitForText("Más info")
        // Más info on the home hero opens the series' detail, which then requests
        // /Shows/s1/Episodes.
        rule.onNodeWithText("Más info").performClick()
        // Episodes are labelled 'E' plus IndexNumber, a middle dot and the name.
        rule.waitForText("E2 · El molino")
        rule.onNodeWithText("E1 · La llegada").assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))).assertExists()
        rule.onNodeWithText("E2 · El molino").performClick()
        // Clicking an episode plays the series with that episode's id.
        assertEquals("s1" to "e2", startedPlayback())
    }

    @Test
    fun anUnknownIdIsNotFound() {
        // The detail screen is set directly on the activity, without navigation.
        activities.main().onActivity {
            it.setContent { DetailScreen(contentId = "nada", onBack = {}, onPlay = { _, _ -> }) }
        }
        rule.waitForText("Contenido no encontrado")
        // No indeterminate spinner may remain once the not-found text is shown.
        assertFalse(rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty())
    }
}
