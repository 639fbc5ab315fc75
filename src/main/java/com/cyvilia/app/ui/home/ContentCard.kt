/*
 * Draws one poster card for a row or grid: a column fixed at 140 dp wide, holding a 2:3 image box,
 * a title of up to two lines and an optional label. Focus and click share one interaction source
 * from rememberFocusSource, so the border drawn by tvFocusBorder follows the same focus the
 * clickable receives. The clickable sets no indication, which leaves that border as the only focus
 * cue. The caller decides what a click does.
 */
package com.cyvilia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.theme.CyviLiaCard
import com.cyvilia.app.ui.theme.CyviLiaRed

/**
 * Tarjeta de una fila: póster (o un recuadro liso si no hay), título, barra de progreso si
 * [badgeProgress] > 0 y la etiqueta opcional.
 */
@Composable
fun ContentCard(
    item: CatalogItem,
    onClick: () -> Unit,
    badgeProgress: Float = 0f,
    badgeLabel: String? = null,
) {
    // The border and the clickable below share this one source; with separate sources the border
    // would never see the clickable's focus.
    val focus = rememberFocusSource()
    Column(
        Modifier
            .width(140.dp)
            .tvFocusBorder(RoundedCornerShape(6.dp), interactionSource = focus)
            .clickable(interactionSource = focus, indication = null, onClick = onClick)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp))
                .background(CyviLiaCard)
        ) {
            // With a blank poster URL only the CyviLiaCard background of the box shows.
            if (item.posterUrl.isNotBlank()) {
                AsyncImage(
                    model = item.posterUrl,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The bar is drawn only for positive progress and is clamped to 0..1, so 1.3 draws a
            // full bar and 0 or a negative value draws nothing.
            if (badgeProgress > 0f) {
                LinearProgressIndicator(
                    progress = { badgeProgress.coerceIn(0f, 1f) },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp),
                    color = CyviLiaRed,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
        }
        Text(
            item.title,
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        // A null or blank label adds no line, so such cards end after the title.
        if (!badgeLabel.isNullOrBlank()) {
            Text(
                badgeLabel,
                color = Color.White.copy(alpha = 0.7f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
