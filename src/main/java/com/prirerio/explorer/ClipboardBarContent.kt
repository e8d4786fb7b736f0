/*
 * Shows a one-line bar for a pending clipboard of remote paths. The label says Move when the
 * clipboard holds a cut and Copy otherwise. Paste hands off to the view model, and the close
 * button clears the clipboard by setting it to null.
 */
package com.prirerio.explorer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

internal class ClipboardBarContent(
    private val clip: ClipboardState,
    private val vm: ExplorerViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, isCut true with three paths reads "Move 3 item(s)". The weight lets the
            // label fill the space before the two buttons.
            Text(
                text = "${if (clip.isCut) "Move" else "Copy"} ${clip.paths.size} item(s)",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = { vm.pasteClipboard() }) { Text("Paste") }
            // The 28dp size makes this dismiss button smaller than the Paste button beside it, and
            // its icon has no content description.
            IconButton(
                onClick = { vm.clipboard = null },
                modifier = Modifier.size(28.dp),
            ) { Icon(Icons.Default.Close, null) }
        }
    }
}
