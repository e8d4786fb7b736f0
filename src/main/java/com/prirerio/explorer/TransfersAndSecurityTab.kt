/*
 * The Transfers tab: the keep-logged-in and biometric switches, About, then the transfer list with
 * progress, speed, cancel and open (TransferItemContent rows) and a button that clears finished
 * transfers.
 */
package com.prirerio.explorer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Settings and transfers share one LazyColumn. The first item holds every fixed control and the
 * empty-list text, and each transfer then becomes its own lazy item.
 */
@Composable
fun TransfersAndSecurityTab(model: ExplorerViewModel, onOpen: (File) -> Unit, onAbout: () -> Unit) {
    val ctx = LocalContext.current
    // transfers is read once per composition, so the count, the keys, the content types and the
    // rows all index the same list.
    val transfers = model.transfers
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Keep me logged in", modifier = Modifier.weight(1f))
                Switch(model.keepLoggedIn, { model.updateKeepLoggedIn(it) })
            }
            // The biometric switch is left out entirely when the model reports no biometric
            // hardware available.
            if (model.biometricAvailable) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Biometric unlock", modifier = Modifier.weight(1f))
                    Switch(model.biometricEnabled, { model.updateBiometricEnabled(it) })
                }
            }
            TextButton(onClick = onAbout) { Text("About") }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Transfers", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // This header row stays visible even when the list is empty.
                TextButton(onClick = { model.clearFinishedTransfers() }) { Text("Clear finished") }
            }
            if (transfers.isEmpty()) Text("No transfers yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // TransferItemContent is called once per composition. The function it returns is called
        // with the item scope (this) and an index for each row.
        val rows = TransferItemContent(transfers, model, ctx)
        // The key lambda casts each element to TransferItem and takes its id. Content types fall
        // back to TransfersItemsDefaultContentType, which maps every item to null.
        items(
            count = transfers.size,
            key = TransfersItemsKey({ (it as TransferItem).id }, transfers),
            contentType = TransfersItemsContentType(TransfersItemsDefaultContentType, transfers),
        ) { index -> rows(this, index) }
    }
}
