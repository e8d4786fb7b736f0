/*
 * Shows an entry's name in bold on a single line, cut off with an ellipsis when it doesn't fit.
 */
package com.prirerio.explorer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

internal class ExplorerEntryName(private val entry: RemoteEntry) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(entry.name, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
