/*
 * Draws the icon chosen for an entry in the theme's primary colour, with a null content
 * description, so it is treated as decorative.
 */
package com.prirerio.explorer

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

private class ExplorerEntryIcon(private val entry: RemoteEntry) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(iconForEntry(entry), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}
