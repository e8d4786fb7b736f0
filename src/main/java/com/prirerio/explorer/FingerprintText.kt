/*
 * Shows the trust prompt's fingerprint in a small monospaced face. Every character takes the same
 * width, so fingerprints can be compared column by column.
 */
package com.prirerio.explorer

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FingerprintText(private val prompt: TrustPrompt) {
    @Composable operator fun invoke() {
        Text(
            text = prompt.fingerprint,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(10.dp)
        )
    }
}
