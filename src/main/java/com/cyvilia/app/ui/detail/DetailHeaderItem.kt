/*
 * Draws the top banner of a detail screen as one lazy list item: a 260dp-tall cropped image, a
 * gradient overlay, and a round back button in the top-left corner. The class only holds the item,
 * a caller-owned interaction source and a back callback. Drawing happens when it is invoked inside
 * a lazy item's scope. The same backFocus source is passed to both the focus border and the click
 * handler, so focus and press state reach the border.
 */
package com.cyvilia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.cyvilia.app.data.CatalogItem
import com.cyvilia.app.ui.components.tvFocusBorder
import com.cyvilia.app.ui.theme.CyviLiaBlack

/**
 * The caller owns backFocus, so it can observe or request focus state for the back button from
 * outside.
 */
class DetailHeaderItem(
    private val item: CatalogItem,
    private val backFocus: MutableInteractionSource,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(modifier = Modifier.fillMaxWidth().height(260.dp)) {
            AsyncImage(
                model = item.bannerUrl.ifBlank { item.posterUrl },
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn after the image so it sits on top, fading the banner's bottom edge into
            // CyviLiaBlack.
            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, CyviLiaBlack))))
            // Declared last in the Box, so the button sits above the gradient. Padding comes
            // before size, giving a 12dp inset with a 44dp button, and a 22dp corner radius makes
            // it a circle.
            Box(
                modifier = Modifier
                    .padding(12.dp)
                    .size(44.dp)
                    .tvFocusBorder(RoundedCornerShape(22.dp), interactionSource = backFocus)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable(interactionSource = backFocus, indication = null, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White)
            }
        }
    }
}
