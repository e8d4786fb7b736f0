/*
 * Defines the app's navy and cyan palette and builds a dark and a light Material 3 color scheme
 * from it. PrirerioTheme picks one of them by its flag and wraps the content in MaterialTheme.
 */
package com.prirerio.explorer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val PrirerioNavy = Color(0xFF0F1E36)

val PrirerioNavySurface = Color(0xFF152744)

val PrirerioNavyCard = Color(0xFF1B3155)

val PrirerioCyan = Color(0xFF0EB0D6)

val PrirerioCyanLight = Color(0xFF38C9EC)

val PrirerioGlacier = Color(0xFFF3F7FB)

val PrirerioWhite = Color(0xFFFFFFFF)

val PrirerioDanger = Color(0xFFEF5350)

val PrirerioSuccess = Color(0xFF26C281)

/**
 * The dark scheme uses navy for the background and surfaces, cyan as primary and pale blue text
 * for contrast.
 */
private val PrirerioDarkScheme = darkColorScheme(primary = PrirerioCyan, onPrimary = Color.White, primaryContainer = Color(0xFF123B58), onPrimaryContainer = PrirerioCyanLight, secondary = PrirerioCyanLight, onSecondary = PrirerioNavy, background = PrirerioNavy, onBackground = Color(0xFFEAF2FA), surface = PrirerioNavySurface, onSurface = Color(0xFFEAF2FA), surfaceVariant = PrirerioNavyCard, onSurfaceVariant = Color(0xFF9FB4CC), error = PrirerioDanger, outline = Color(0xFF2D486E))

/**
 * The light scheme swaps the roles: a glacier background, white surfaces, navy text and secondary,
 * and a darker cyan primary.
 */
private val PrirerioLightScheme = lightColorScheme(primary = Color(0xFF0A8FB0), onPrimary = Color.White, primaryContainer = Color(0xFFD6F3FA), onPrimaryContainer = Color(0xFF084B5E), secondary = PrirerioNavy, onSecondary = Color.White, background = PrirerioGlacier, onBackground = PrirerioNavy, surface = PrirerioWhite, onSurface = PrirerioNavy, surfaceVariant = Color(0xFFE5EEF7), onSurfaceVariant = Color(0xFF4C627D), error = Color(0xFFD32F2F), outline = Color(0xFFC7D7E8))

/**
 * The caller decides between dark and light; nothing here reads the system setting.
 */
@Composable
fun PrirerioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) PrirerioDarkScheme else PrirerioLightScheme, content = content)
}
