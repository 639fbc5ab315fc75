/*
 * Builds the home screen in Jetpack Compose and keeps all of its state local. A LaunchedEffect
 * keyed on a refresh counter loads rows from MediaRepository and hands them to applyRows, which is
 * the only place loaded data enters the screen. applyRows also adds progress and an episode label
 * to each continue-watching item, taken from ContinueWatchingStore. The screen then draws one of
 * three views: a spinner, a full-screen error, or a scrolling list of rows. ContentRow and
 * LiveTvCategoriesSection hold no state and pass clicks back through the onPlay and onOpenDetail
 * callbacks.
 */
package com.cyvilia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.data.MediaRepository
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.theme.CyviLiaBlack
import com.cyvilia.app.ui.theme.CyviLiaRed

/**
 * onPlay takes a content id and an optional episode id. The continue-watching row passes the
 * episode stored for that item, and live TV always passes null.
 */
@Composable
fun HomeScreen(
    onOpenDetail: (String) -> Unit,
    onPlay: (String, String?) -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenSearch: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember creates the repository and store once, with the context of the first composition,
    // so later recompositions reuse the same instances.
    val repo = remember { MediaRepository(context) }
    val store = remember { ContinueWatchingStore(context) }
    // Starts as true, so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    // Serves only as the LaunchedEffect key. Its value carries no meaning; each change cancels the
    // running load and starts a new one.
    var refreshTick by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var hero by remember { mutableStateOf<CatalogItem?>(null) }
    var novedades by remember { mutableStateOf<List<CatalogItem>>(emptyList()) }
    var series by remember { mutableStateOf<List<CatalogItem>>(emptyList()) }
    var movies by remember { mutableStateOf<List<CatalogItem>>(emptyList()) }
    var continueItems by remember { mutableStateOf<List<ContinueRowItem>>(emptyList()) }
    var liveTv by remember { mutableStateOf<List<CatalogItem>>(emptyList()) }
    var liveTvCategories by remember { mutableStateOf<List<MediaRepository.LibraryRow>>(emptyList()) }
    var extraLibraries by remember { mutableStateOf<List<MediaRepository.LibraryRow>>(emptyList()) }
    var liveTvUnavailable by remember { mutableStateOf(false) }
    var showLiveTvSection by remember { mutableStateOf(false) }
    var sourceLabel by remember { mutableStateOf("") }

    // Replaces every list outright, so a reload drops the previous contents instead of merging
    // with them.
    fun applyRows(rows: MediaRepository.HomeRows) {
        hero = rows.hero
        novedades = rows.novedades
        series = rows.series
        movies = rows.movies
        liveTv = rows.liveTv
        liveTvCategories = rows.liveTvCategories
        extraLibraries = rows.extraLibraries
        liveTvUnavailable = rows.liveTvUnavailable
        // Comes from the repository mode, not from the rows. In Jellyfin mode the live TV section
        // therefore appears even with no channels, so it can show its explanatory message.
        showLiveTvSection = repo.usingJellyfin
        // For each item, the store's entry for that content id supplies progress and episode. With
        // no entry, progress is 0f and both the episode id and the label are null.
        continueItems = rows.continueWatching.map { item ->
            val best = store.getBestForContent(item.id)
            // The label appears only when the stored episode id matches one of item.episodes. For
            // example, season 2, episode 5, titled "Piloto" gives "T2:E5 · Piloto". An unmatched
            // id gives a null label but still passes the episode id to onPlay.
            ContinueRowItem(
                item = item,
                progress = best?.getProgress() ?: 0f,
                episodeId = best?.episodeId,
                episodeLabel = best?.episodeId?.let { eid ->
                    item.episodes.find { it.id == eid }?.let { "T${it.season}:E${it.episode} · ${it.title}" }
                }
            )
        }
        // fromCache only matters in Jellyfin mode. Outside it the label is always "Demo", whether
        // or not the rows came from cache.
        sourceLabel =
            if (repo.usingJellyfin && rows.fromCache) "Jellyfin (caché)" else if (repo.usingJellyfin) "Jellyfin" else "Demo"
    }

    // Se recarga cada vez que cambia refreshTick.
    LaunchedEffect(refreshTick) {
        // Clearing error here means a message from an earlier failure does not survive a new
        // attempt.
        loading = true
        error = null
        try {
            // forceRefresh = false lets a cached home load, which sourceLabel then reports as
            // "(caché)".
            val rows = repo.loadHome(store, forceRefresh = false)
            applyRows(rows)
        } catch (e: Exception) {
            // applyRows is not called on failure, so rows from an earlier successful load stay in
            // state.
            error = e.message ?: "Error al cargar"
        } finally {
            loading = false
        }
    }

    when {
        // Loading takes priority over every other view. During a refresh the list leaves
        // composition entirely, so its internal scroll position is lost.
        loading -> Box(
            Modifier
                .fillMaxSize()
                .background(CyviLiaBlack),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = CyviLiaRed)
                Spacer(modifier = Modifier.height(12.dp))
                Text("Cargando biblioteca…", color = Color.White.copy(alpha = 0.8f))
            }
        }
        // The error screen appears only when nothing usable was loaded. If a refresh fails after
        // an earlier good load, the else branch shows the old rows and the error text is not
        // displayed. novedades and extra libraries are not part of this check.
        error != null && hero == null && movies.isEmpty() && series.isEmpty() -> Box(
            Modifier
                .fillMaxSize()
                .background(CyviLiaBlack)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // error is non-null here because the branch condition checked it.
                Text(error!!, color = Color(0xFFFF8A80))
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "Revisa la conexión en Ajustes",
                    modifier = Modifier.clickable { onOpenSettings() },
                    color = Color.White.copy(alpha = 0.8f)
                )
            }
        }
        else -> {
            val settingsFocus = rememberFocusSource()
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(CyviLiaBlack),
                contentPadding = PaddingValues(bottom = 48.dp)
            ) {
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "CyviLia",
                                style = MaterialTheme.typography.headlineSmall,
                                color = Color.White
                            )
                            Text(
                                sourceLabel,
                                style = MaterialTheme.typography.labelSmall,
                                color = CyviLiaRed.copy(alpha = 0.9f)
                            )
                        }
                        IconButton(onClick = onOpenSearch) {
                            Icon(Icons.Default.Search, "Buscar", tint = Color.White)
                        }
                        IconButton(
                            onClick = { onOpenSettings() },
                            interactionSource = settingsFocus
                        ) {
                            Icon(Icons.Default.Settings, "Ajustes", tint = Color.White)
                        }
                        // Setting loading right away shows the spinner on this same frame.
                        // Incrementing refreshTick then restarts the LaunchedEffect, which repeats
                        // the load.
                        IconButton(onClick = { loading = true; refreshTick++ }) {
                            Icon(Icons.Default.Refresh, "Actualizar", tint = Color.White)
                        }
                    }
                }
                // The hero item is added only when a hero was loaded.
                hero?.let { h ->
                    item {
                        HeroSection(h, onPlay = onPlay, onOpenDetail = onOpenDetail)
                    }
                }
                if (continueItems.isNotEmpty()) {
                    item {
                        // Clicks, progress and labels each look up continueItems by id and use the
                        // first entry that matches.
                        ContentRow(
                            "Seguir viendo",
                            continueItems.map { it.item },
                            onClick = { item ->
                                onPlay(item.id, continueItems.firstOrNull { it.item.id == item.id }?.episodeId)
                            },
                            progressFor = { id -> continueItems.firstOrNull { it.item.id == id }?.progress ?: 0f },
                            subtitleFor = { id -> continueItems.firstOrNull { it.item.id == id }?.episodeLabel }
                        )
                    }
                }
                // Depends on showLiveTvSection, which is set from the repository mode rather than
                // from channel data.
                if (showLiveTvSection) {
                    item {
                        LiveTvCategoriesSection(
                            categories = liveTvCategories,
                            flatChannels = liveTv,
                            unavailable = liveTvUnavailable,
                            onPlay = { ch -> onPlay(ch.id, null) }
                        )
                    }
                }
                if (novedades.isNotEmpty()) {
                    item {
                        ContentRow("Novedades", novedades, { onOpenDetail(it.id) })
                    }
                }
                if (series.isNotEmpty()) {
                    item {
                        ContentRow("Series", series, { onOpenDetail(it.id) })
                    }
                }
                if (movies.isNotEmpty()) {
                    item {
                        ContentRow("Películas", movies, { onOpenDetail(it.id) })
                    }
                }
                // Each extra library with at least one item gets its own row, titled with the
                // library's name. Libraries with no items are skipped.
                extraLibraries.forEach { lib ->
                    if (lib.items.isNotEmpty()) {
                        item {
                            ContentRow(lib.name, lib.items, { onOpenDetail(it.id) })
                        }
                    }
                }
                // liveTv, hero and continue-watching are not checked. extraLibraries counts as
                // non-empty even if every library in it has no items. For example, one extra
                // library with zero items produces no row and also hides this message, leaving the
                // list blank below the header.
                if (movies.isEmpty() && series.isEmpty() && novedades.isEmpty() && extraLibraries.isEmpty()) {
                    item {
                        Text(
                            "Biblioteca vacía o sin acceso. Comprueba Ajustes (URL y token).",
                            modifier = Modifier.padding(20.dp),
                            color = Color.White.copy(alpha = 0.7f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a titled horizontal row of cards. The two optional lookups let a caller override per-card
 * progress and add a subtitle, keyed by item id.
 */
@Composable
private fun ContentRow(
    title: String,
    items: List<CatalogItem>,
    onClick: (CatalogItem) -> Unit,
    progressFor: ((String) -> Float)? = null,
    subtitleFor: ((String) -> String?)? = null
) {
    Column(Modifier.padding(bottom = 20.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onBackground
        )
        // Within each row, cards are spaced 12dp apart inside 20dp of horizontal padding.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // LazyRow requires keys to be unique, so item ids within one row must not repeat. When
            // progressFor is supplied it always returns a Float, so item.watchProgress is used
            // only when no lookup is passed. For example, the continue row's lookup returns 0f for
            // an id it can't find, which overrides that item's own watchProgress.
            items(items, key = { it.id }) { item ->
                ContentCard(
                    item = item,
                    onClick = { onClick(item) },
                    badgeProgress = progressFor?.invoke(item.id)
                        ?: item.watchProgress,
                    badgeLabel = subtitleFor?.invoke(item.id)
                )
            }
        }
    }
}

/**
 * Shows live TV channels grouped into rows, one per category. If channels are unavailable or none
 * exist, it shows a heading with an explanatory message instead.
 */
@Composable
private fun LiveTvCategoriesSection(
    categories: List<MediaRepository.LibraryRow>,
    flatChannels: List<CatalogItem>,
    unavailable: Boolean,
    onPlay: (CatalogItem) -> Unit
) {
    // The check uses flatChannels, not categories. If flatChannels is empty, the message shows
    // even when some categories contain items.
    if (unavailable || flatChannels.isEmpty()) {
        Column(Modifier.padding(bottom = 20.dp)) {
            Text(
                "TV en directo",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onBackground
            )
            Text(
                "No hay canales de TV en directo configurados en el servidor Jellyfin. Añade un sintonizador M3U (u otro) en el panel de Live TV de Jellyfin.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = Color.White.copy(alpha = 0.7f)
            )
        }
        return
    }
    // Sin categorías, todos los canales van en una sola fila.
    val rows = if (categories.isEmpty()) {
        // The single fallback row reuses the full flat channel list under the section's own title.
        listOf(MediaRepository.LibraryRow("TV en directo", flatChannels))
    } else {
        categories
    }
    // Rows are placed in a plain Column, so every category row is composed together as part of one
    // LazyColumn item.
    Column(Modifier.padding(bottom = 8.dp)) {
        rows.forEach { cat ->
            if (cat.items.isNotEmpty()) {
                Column(Modifier.padding(bottom = 16.dp)) {
                    Text(
                        cat.name,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Channel cards get no progress or label arguments, so ContentCard's
                        // defaults apply, and each click plays the channel.
                        items(cat.items, key = { it.id }) { channel ->
                            ContentCard(
                                item = channel,
                                onClick = { onPlay(channel) }
                            )
                        }
                    }
                }
            }
        }
    }
}
