/*
 * Robolectric tests of the data rules: the catalog cache file, the continue-watching store and
 * MediaRepository's live TV grouping helpers. Each test builds real objects on the Robolectric
 * application context, so files and preferences live in its sandboxed storage. The item helper
 * makes minimal CatalogItems titled 'T ' plus the id.
 */
package com.cyvilia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvilia.app.data.Catalog
import com.cyvilia.app.data.CatalogCache
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.ContentType
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.data.Episode
import com.cyvilia.app.data.MediaRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun item(id: String, type: ContentType = ContentType.MOVIE, tags: List<String> = emptyList()) =
        CatalogItem(id, "T $id", "", type, "", 0, "", "", "", false, tags = tags)

    @Test
    fun catalogCacheRoundTripsEveryFieldAndTreatsAnUnreadableFileAsNoCache() {
        val cache = CatalogCache(context)
        val catalog = Catalog(
            heroId = null,
            items = listOf(
                item("m1").copy(isNew = true, year = 2021, rating = "7.4", criticRating = 82, genres = listOf("Drama"),
                    cast = "Lucía Ferrer", watchProgress = 0.5f),
                item("s1", ContentType.SERIES).copy(episodes = listOf(Episode("e1", 2, 3, "La llegada", "", 2700, "u", "t"))),
                item("c1", ContentType.LIVE_TV, tags = listOf("Noticias")).copy(channelNumber = "4"),
            ),
        )
        // Every optional field is set to a non-default value, so a field lost by save or load
        // would break the equality.
        cache.save(catalog)
        assertEquals(catalog, cache.load())

        // After the cache file is corrupted, load must return null and the update time must read 0
        // instead of throwing.
        File(context.filesDir, CatalogCache.CACHE_NAME).writeText("{no es json")
        assertNull(cache.load())
        assertEquals(0L, cache.loadUpdatedAt())
    }

    @Test
    fun continueWatchingDropsUnstartedAndFinishedAndKeepsTheTwentyNewest() {
        val store = ContinueWatchingStore(context)
        // A later position of 96% removes the earlier 50% entry for 'a', and a start at 1% (1 000
        // of 100 000 ms) is never kept for 'b'.
        store.saveProgress("a", null, 50_000, 100_000)
        store.saveProgress("b", "e1", 1_000, 100_000)
        store.saveProgress("a", null, 96_000, 100_000)
        assertNull(store.getProgress("a"))
        assertNull(store.getProgress("b", "e1"))

        // 21 entries at 10% each; the store keeps the 20 newest, so c1, the oldest, is dropped and
        // c21 remains.
        for (i in 1..21) store.saveProgress("c$i", null, 10_000, 100_000)
        assertEquals(20, store.getAll().size)
        assertNull(store.getProgress("c1"))
        assertEquals(10_000L, store.getProgress("c21")!!.positionMs)
    }

    @Test
    fun liveTvGroupKeysAreNormalisedAndCategoriesNamedSortedAndUncategorisedLast() {
        val repo = MediaRepository(context)
        // Keys are trimmed, lowercased and lose the hyphen (' AB-12 ' becomes 'ab12'), values are
        // trimmed, and blank values are dropped.
        assertEquals(
            mapOf("ab12" to "Cine", "ef56" to "Deportes"),
            repo.parseLiveTvGroupsJson("""{"byItemId":{" AB-12 ":"Cine","cd34":"  ","EF-56":" Deportes "}}"""),
        )
        val rows = repo.groupLiveTvByCategory(
            listOf(
                item("1", ContentType.LIVE_TV, listOf("zoo")),
                item("2"),
                item("3", ContentType.LIVE_TV, listOf("Ópera")),
                item("4", ContentType.LIVE_TV, listOf("noticias")),
                item("5", ContentType.LIVE_TV, listOf("Noticias")),
                item("6", ContentType.LIVE_TV, listOf("HBO")),
            )
        )
        // 'zoo' is shown as 'Zoo', and 'noticias' and 'Noticias' share one row. 'Ópera' sorts
        // before 'Zoo', so the order is not plain code-point order. 'Sin categoría' comes last.
        assertEquals(listOf("HBO", "Noticias", "Ópera", "Zoo", "Sin categoría"), rows.map { it.name })
        // The merged Noticias row keeps the input order of its channels.
        assertEquals(listOf("4", "5"), rows[1].items.map { it.id })
    }
}
