/*
 * Shows the opposite mode's icon: LightMode while vm.darkTheme is true, DarkMode otherwise. Its
 * content description is Toggle theme.
 */
package com.prirerio.explorer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ThemeToggleIcon(private val vm: ExplorerViewModel) {
    @Composable operator fun invoke() {
        Icon(
            imageVector = if (vm.darkTheme) Icons.Default.LightMode else Icons.Default.DarkMode,
            contentDescription = "Toggle theme"
        )
    }
}
