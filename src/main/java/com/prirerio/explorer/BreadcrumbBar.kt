/*
 * The remote path as a row of tappable segments, from the root "/" to the current folder; a tap
 * navigates to the path up to that segment.
 */
package com.prirerio.explorer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun BreadcrumbBar(path: String, onNavigate: (String) -> Unit) {
    val parts = path.split('/').filter { it.isNotEmpty() }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onNavigate("/") }) { Text("/") }
        parts.forEachIndexed { i, name ->
            if (i > 0) Text("›")
            TextButton(onClick = { onNavigate("/" + parts.take(i + 1).joinToString("/")) }) { Text(name) }
        }
    }
}
