package io.github.quatetix.tasks

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = Color(0xFF8FB8FF),
            onPrimary = Color(0xFF0B1424),
            background = Color(0xFF0F131A),
            surface = Color(0xFF1A1F28),
            surfaceVariant = Color(0xFF262C37),
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF2F6FDB),
            onPrimary = Color.White,
            background = Color(0xFFF2F4F8),
            surface = Color.White,
            surfaceVariant = Color(0xFFE6E9F0),
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/** The tone behind a list's icon; names outside the palette fall back to neutral grey. */
fun listColor(name: String): Color = when (name) {
    "coral" -> Color(0xFFFF8A7A)
    "amber" -> Color(0xFFFFC15E)
    "yellow" -> Color(0xFFFFE36E)
    "green" -> Color(0xFF8FD694)
    "sky" -> Color(0xFF7CCFF5)
    "blue" -> Color(0xFF82A8F5)
    "purple" -> Color(0xFFB79CF2)
    "pink" -> Color(0xFFF5A3C7)
    "magenta" -> Color(0xFFE586E0)
    "brown" -> Color(0xFFC9A387)
    "salmon" -> Color(0xFFFFA98F)
    else -> Color(0xFFB4BAC4)
}
