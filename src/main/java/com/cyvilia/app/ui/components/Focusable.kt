/*
 * Makes any element focusable and, while it holds focus, scales it up by 6% and draws a 3 dp
 * border in the focus color. Unfocused, the border width is 0 dp. The focus state is read from the
 * same interaction source that is passed to focusable, so that one source both receives the focus
 * events and drives the visuals.
 */
package com.cyvilia.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.cyvilia.app.ui.theme.focusBorder
import com.cyvilia.app.ui.theme.CyviLiaRed

/** Color de resaltado de foco. */
val AccentFocus = CyviLiaRed

/**
 * Modifier para indicar foco: agranda el elemento y dibuja un borde
 * mientras está enfocado.
 */
@Composable
fun Modifier.tvFocusBorder(
    shape: Shape = RoundedCornerShape(6.dp),
    focusedColor: Color = focusBorder,
    unfocusedColor: Color = Color.Transparent,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
): Modifier {
    // Recomposes whenever focus changes. A source supplied by the caller only reflects focus if it
    // is the one that focusable below emits into.
    val focused by interactionSource.collectIsFocusedAsState()
    return this
        .scale(if (focused) 1.06f else 1f)
        .border(
            width = if (focused) 3.dp else 0.dp,
            color = if (focused) focusedColor else unfocusedColor,
            shape = shape,
        )
        .focusable(enabled = true, interactionSource = interactionSource)
}

/**
 * Remembered across recompositions, so a caller can hand one source to tvFocusBorder and read the
 * same focus state elsewhere.
 */
@Composable
fun rememberFocusSource(): MutableInteractionSource = remember { MutableInteractionSource() }
