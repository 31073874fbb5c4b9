/*
 * Wraps content in MaterialTheme with a light colour scheme filled from Pal and default
 * typography. The Pal getters are read when PritarelTheme composes, so the scheme reflects uiBrand
 * at that moment.
 */
package com.pritarel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

// 默认衬线字体族
val serifFamily = FontFamily.Serif

@Composable
fun PritarelTheme(content: @Composable () -> Unit) {
    // surface stays fixed white under both brands. Roles not listed here keep the lightColorScheme
    // defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Pal.ink,
            onPrimary = Pal.paper,
            background = Pal.paper,
            onBackground = Pal.ink,
            surface = Pal.White,
            onSurface = Pal.ink,
            error = Pal.Danger,
        ),
        typography = Typography(),
        content = content,
    )
}
