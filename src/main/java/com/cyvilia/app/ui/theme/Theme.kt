package com.cyvilia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val CyviLiaBlack = Color(0xFF0B0B0F)
val CyviLiaRed = Color(0xFFE50914)
val CyviLiaCard = Color(0xFF1C1C24)

/** Borde de foco: blanco sobre el rojo de los botones y el fondo oscuro. */
val focusBorder = Color.White

/** Tema oscuro de la app. */
@Composable
fun CyviLiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = CyviLiaRed,
            onPrimary = Color.White,
            background = CyviLiaBlack,
            onBackground = Color.White,
            surface = CyviLiaCard,
            onSurface = Color.White,
            onSurfaceVariant = Color(0xFFB3B3B3),
        ),
        content = content,
    )
}
