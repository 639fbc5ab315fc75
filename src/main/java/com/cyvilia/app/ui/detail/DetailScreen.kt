/*
 * Shows the detail page for one catalog entry picked by contentId. It loads the item through
 * MediaRepository and reads saved playback positions from ContinueWatchingStore. It then renders a
 * scrolling page with a banner header, metadata, and either a play button for movies or an episode
 * list for series. A spinner fills the screen while loading, and a null result shows a not-found
 * message instead. The page leaves only through the callbacks: onBack from the header arrow, or
 * onPlay with the content id plus an episode id, or null for a movie. EpisodeRow draws each
 * episode as a focusable card with its thumbnail, a progress bar and text.
 */
package com.cyvilia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.data.ContinueWatchingEntry
import com.cyvilia.app.data.ContinueWatchingStore
import com.cyvilia.app.data.Episode
import com.cyvilia.app.data.MediaRepository
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.player.formatTime
import com.cyvilia.app.ui.theme.CyviLiaBlack
import com.cyvilia.app.ui.theme.CyviLiaCard
import com.cyvilia.app.ui.theme.CyviLiaRed

/**
 * Second parameter of onPlay carries the episode id; the movie button passes null and episode rows
 * pass their own id.
 */
@Composable
fun DetailScreen(
    contentId: String,
    onBack: () -> Unit,
    onPlay: (String, String?) -> Unit
) {
    val context = LocalContext.current
    // Both helpers are remembered so they are built once while the screen stays in composition,
    // not on every recomposition.
    val repo = remember { MediaRepository(context) }
    val store = remember { ContinueWatchingStore(context) }

    // Null both before the first load and when the lookup found nothing; the loading flag is what
    // tells these two cases apart.
    var detail by remember { mutableStateOf<CatalogItem?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Posición guardada — se vuelve a leer cuando cambia el contenido cargado o la key
    val cw: ContinueWatchingEntry? = remember(detail, contentId) {
        store.getBestForContent(contentId)
    }

    // Keyed on contentId, so a new id cancels the old load and starts another; loading is reset to
    // true first so the spinner replaces the previous item's page during the fetch.
    LaunchedEffect(contentId) {
        loading = true
        detail = repo.getItem(contentId)
        loading = false
    }

    // Early return keeps everything below from composing until the load has finished.
    if (loading) {
        Box(Modifier.fillMaxSize().background(CyviLiaBlack), Alignment.Center) {
            CircularProgressIndicator(color = CyviLiaRed)
        }
        return
    }

    // Reached only after loading is false, so a null detail here means the item was not found.
    val item = detail ?: run {
        Box(Modifier.fillMaxSize().background(CyviLiaBlack), Alignment.Center) {
            Text("Contenido no encontrado", color = Color.White)
        }
        return
    }

    val backFocus = rememberFocusSource()

    LazyColumn(
        Modifier.fillMaxSize().background(CyviLiaBlack),
        contentPadding = PaddingValues(bottom = 48.dp)
    ) {
        // Portada + botones
        item {
            // The 0dp rounded clip still clips, keeping the cropped banner image inside the 420dp
            // header box.
            Box(Modifier.fillMaxWidth().height(420.dp).clip(RoundedCornerShape(0.dp))) {
                AsyncImage(
                    model = item.bannerUrl.ifBlank { item.posterUrl },
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Scrim is clear over the top 60% and fades to the page background at the bottom,
                // so the header blends into the content below.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.6f to Color.Transparent,
                                1f to CyviLiaBlack
                            )
                        )
                )
                Row(
                    Modifier.fillMaxWidth().align(Alignment.TopStart).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The same interaction source feeds both the focus border and the click
                    // handler, so the border tracks this button's focus; indication is null, which
                    // leaves the border as the only visual feedback.
                    Box(
                        Modifier
                            .size(40.dp)
                            .tvFocusBorder(CircleShape, interactionSource = backFocus)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.4f))
                            .clickable(interactionSource = backFocus, indication = null) { onBack() },
                        Alignment.Center
                    ) {
                        Text("←", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }

        // Título, metadata y botón Ver
        item {
            // Remembered inside the item's own composition, so it lives as long as this list item
            // does.
            val playFocus = rememberFocusSource()
            Column(Modifier.padding(20.dp)) {
                Text(
                    item.title,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each metadata field appears only when present: year above 0, a non-blank
                    // rating, and a critic rating above 0.
                    if (item.year > 0) Text(item.year.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, style = MaterialTheme.typography.bodyMedium)
                    if (item.rating.isNotBlank()) { Spacer(Modifier.width(8.dp)); Text("★ ${item.rating}", color = Color(0xFFFFD700), softWrap = false, style = MaterialTheme.typography.bodyMedium) }
                    if (item.criticRating > 0) { Spacer(Modifier.width(8.dp)); Text("♥ ${item.criticRating}%", color = CyviLiaRed, softWrap = false, style = MaterialTheme.typography.bodyMedium) }
                }
                if (item.genres.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    // Genres are joined into one line, for example "Drama  •  Comedy".
                    Text(item.genres.joinToString("  •  "), color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, style = MaterialTheme.typography.bodyMedium)
                }
                if (item.cast.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(item.cast, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(8.dp))
                Text(item.description, color = Color(0xFFE0E0E0), overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 5, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(20.dp))

                // Only movies get a play button here; series are started from their episode rows.
                if (item.isMovie) {
                    // True only when a saved entry exists and its positionMs is above 0; a missing
                    // entry or a position of 0 gives the plain "Ver" label.
                    val hasResume = cw?.positionMs?.let { it > 0 } == true
                    Button(
                        onClick = { onPlay(item.id, null) },
                        colors = ButtonDefaults.buttonColors(containerColor = CyviLiaRed),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.tvFocusBorder(RoundedCornerShape(8.dp), interactionSource = playFocus)
                    ) {
                        // hasResume being true implies cw is non-null, so the !! cannot throw on
                        // this branch.
                        Text(
                            if (hasResume) "▶  Continuar desde ${formatTime(cw!!.positionMs)}" else "▶  Ver",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }

        // Episodios para series
        if (item.isSeries && item.episodes.isNotEmpty()) {
            item {
                Text(
                    "Episodios",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                )
            }
            // Episode ids serve as LazyColumn keys, so they must be unique within the list.
            items(item.episodes, key = { it.id }) { episode ->
                val epCw: ContinueWatchingEntry? = remember(episode.id) {
                    store.getProgress(item.id, episode.id)
                }
                EpisodeRow(
                    episode = episode,
                    progress = epCw?.let { if (it.durationMs > 0) it.positionMs.toFloat() / it.durationMs else 0f },
                    onClick = {
                        onPlay(item.id, episode.id)
                    }
                )
            }
        }
    }
}

/**
 * Draws one episode as a rounded card holding a 16:9 thumbnail with an optional progress bar, then
 * the numbered title, a description and a duration. Clicking or selecting the card runs onClick.
 * The bar is shown only when progress is above 0.
 */
@Composable
private fun EpisodeRow(
    episode: Episode,
    progress: Float?,
    onClick: () -> Unit
) {
    val focusSource = rememberFocusSource()
    // Modifier order matters: the outer padding spaces cards apart, the border and clip wrap the
    // card itself, the clickable area is confined to the rounded card, and the final 10dp padding
    // sits inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .tvFocusBorder(RoundedCornerShape(8.dp), interactionSource = focusSource)
            .clip(RoundedCornerShape(8.dp))
            .background(CyviLiaCard)
            .clickable(interactionSource = focusSource, indication = null, onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 140dp wide and 16:9 the box is about 79dp tall; the dark gray background shows when
        // there is no thumbnail.
        Box(
            Modifier
                .width(140.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.DarkGray)
        ) {
            if (episode.thumbnailUrl.isNotBlank()) {
                AsyncImage(
                    model = episode.thumbnailUrl,
                    contentDescription = episode.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Null or 0 progress hides the bar entirely rather than drawing an empty track.
            if (progress != null && progress > 0f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                    color = CyviLiaRed,
                    trackColor = Color.White.copy(alpha = 0.25f)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all width left after the thumbnail and spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            // Rendered as, for example, "E3 · Pilot".
            Text(
                "E${episode.episode} · ${episode.title}",
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                episode.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
            // Whole minutes by integer division: 2700 s shows "45 min", and 59 s shows "0 min".
            if (episode.durationSec > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "${episode.durationSec / 60} min",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
