/*
 * Renders the featured item of the home page as a 320 dp banner with a dark gradient, its title, a
 * two-line description and two buttons. The image prefers bannerUrl and falls back to posterUrl;
 * if both are blank only the card colour shows. Each button has its own focus source, so the TV
 * focus border marks only the focused button. The play button chooses between onPlay and
 * onOpenDetail by the item's type, while Más info always opens the detail.
 */
package com.cyvilia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.ui.components.rememberFocusSource
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.theme.CyviLiaBlack
import com.cyvilia.app.ui.theme.CyviLiaCard
import com.cyvilia.app.ui.theme.CyviLiaRed

/** Destacado de la portada: imagen grande, título y botones Ver / Más info. */
@Composable
fun HeroSection(
    item: CatalogItem,
    onPlay: (String, String?) -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // Each button gets its own source; a shared one would light both borders at the same time.
    val playFocus = rememberFocusSource()
    val infoFocus = rememberFocusSource()
    Box(Modifier.fillMaxWidth().height(320.dp).background(CyviLiaCard)) {
        // With bannerUrl '' and posterUrl 'p.jpg', 'p.jpg' is shown.
        val image = item.bannerUrl.ifBlank { item.posterUrl }
        if (image.isNotBlank()) {
            AsyncImage(
                model = image,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // This box is drawn after the image, so the gradient darkens the image's lower part toward
        // CyviLiaBlack, behind the white text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, CyviLiaBlack))))
        Column(Modifier.align(Alignment.BottomStart).padding(20.dp)) {
            Text(item.title, color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Text(
                item.description,
                color = Color.White.copy(alpha = 0.8f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // Items that are not series go to onPlay with a null second argument.
            Row {
                // Una serie no tiene vídeo propio: "Ver" abre su ficha para elegir episodio.
                Button(
                    onClick = { if (item.isSeries) onOpenDetail(item.id) else onPlay(item.id, null) },
                    colors = ButtonDefaults.buttonColors(containerColor = CyviLiaRed),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.tvFocusBorder(RoundedCornerShape(8.dp), interactionSource = playFocus),
                ) { Text("▶  Ver") }
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = { onOpenDetail(item.id) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.2f)),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.tvFocusBorder(RoundedCornerShape(8.dp), interactionSource = infoFocus),
                ) { Text("Más info", color = Color.White) }
            }
        }
    }
}
