/*
 * Renders the fixed "Episodios" heading in white, in the theme's titleLarge style, with 20 dp
 * horizontal and 8 dp vertical padding.
 */
package com.cyvilia.app.ui.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item.
 */
@Composable
fun LazyItemScope.EpisodesTitle() {
    Text(
        text = "Episodios",
        color = Color.White,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}
