/*
 * Draws one sync rule as a card body: a header with an icon, the name, the folder-to-remote path
 * and an enable switch, then a row of status chips, a last-sync line and an action row. Every
 * displayed value is read from the SyncRule passed in. Every change leaves through
 * ExplorerViewModel calls or through the restoreConfirmRule state, so the card keeps no state of
 * its own beyond the chip row's scroll position. Busy state comes from two sources: isThisBusy
 * sets this card's button label, and model.syncingRuleId decides whether the buttons are enabled.
 */
package com.prirerio.explorer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.EnhancedEncryption
import androidx.compose.material.icons.filled.FolderCopy
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the inputs for one card; restoreConfirmRule belongs to the caller and is only written
 * here, never read.
 */
internal class RuleCardContent(
    private val rule: SyncRule,
    private val model: ExplorerViewModel,
    private val isThisBusy: Boolean,
    private val restoreConfirmRule: MutableState<SyncRule?>
) {
    @Composable @Suppress("ComposableNaming")
    fun ColumnScope.Content() {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Encrypted rules get the encryption icon and all others the folder icon; the null
                // content description marks the icon as decorative.
                Icon(
                    if (rule.encryptBackup) Icons.Default.EnhancedEncryption else Icons.Default.FolderCopy,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the name and path whatever space the icon and switch leave, so a
                // long path is cut with an ellipsis after two lines instead of pushing the switch
                // off the card.
                Column(Modifier.weight(1f)) {
                    Text(rule.name, fontWeight = FontWeight.Bold)
                    // Arrow glyph reflects the rule's sync mode: ↔ two-way, → one-way.
                    val arrow = if (rule.syncMode == SyncMode.TWO_WAY_SYNC) "↔" else "→"
                    Text(
                        "${rule.localFolderLabel} $arrow ${rule.remotePath}",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Toggling sends the rule and the new enabled value to model.toggleSyncRule; the switch shows the new value only once the card is
                // recomposed with the updated rule.
                Switch(rule.enabled, { model.toggleSyncRule(rule, it) })
            }
            // Horizontally scrollable badge strip; the encryption, Wi-Fi-only
            // and charging-only badges appear only when the option is on.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The first matching branch wins, so explorerOnly overrides the sync mode: an
                // explorer-only two-way rule shows the placeholder label, not the mode title. Any
                // mode other than two-way or manual falls through to the direction label. The
                // empty onClick makes every chip display-only.
                AssistChip(
                    onClick = {},
                    label = {
                        Text(
                            when {
                                rule.explorerOnly -> stringResource(R.string.prirerio_backup_chip_placeholder)
                                rule.syncMode == SyncMode.TWO_WAY_SYNC -> stringResource(R.string.prirerio_backup_mode_title)
                                rule.syncMode == SyncMode.MANUAL_ONLY -> stringResource(R.string.prirerio_backup_backup_scope_manual)
                                else -> stringResource(R.string.prirerio_backup_direction_label)
                            }
                        )
                    }
                )
                // The label is the title string plus " · " and the short label that
                // SyncCadence.cadenceShortLabel builds from rule.intervalMinutes.
                AssistChip(
                    onClick = {},
                    label = {
                        val suffix = " · ${SyncCadence.cadenceShortLabel(rule.intervalMinutes)}"
                        Text(stringResource(R.string.prirerio_backup_lock_sync_mode_title) + suffix)
                    }
                )
                if (rule.encryptBackup) {
                    AssistChip(
                        onClick = {},
                        label = { Text(stringResource(R.string.prirerio_backup_backup_scope_encrypted)) }
                    )
                }
                if (rule.wifiOnly) {
                    AssistChip(
                        onClick = {},
                        label = { Text("Wi-Fi") }
                    )
                }
                if (rule.chargingOnly) {
                    AssistChip(
                        onClick = {},
                        label = { Text("Charging") }
                    )
                }
            }
            // When a last-sync time exists the line reads summary, bullet, formatted time; when it
            // is null only the summary is shown.
            Text(
                if (rule.lastSyncEpochSec != null) "${rule.lastSummary} • ${formatEpoch(rule.lastSyncEpochSec)}" else rule.lastSummary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while model.syncingRuleId holds any rule's id, not only this one's, so
                // a single sync locks the buttons on every card; isThisBusy only switches this
                // card's label to Syncing….
                Button(
                    onClick = { model.runSyncNow(rule) },
                    enabled = model.syncingRuleId == null,
                    contentPadding = PaddingValues(12.dp, 6.dp),
                    content = { Text(if (isThisBusy) "Syncing…" else "Sync") },
                )
                // Restore is only enabled for direct-path rules.
                OutlinedButton(
                    onClick = { restoreConfirmRule.value = rule },
                    enabled = model.syncingRuleId == null && rule.isDirectPath,
                    contentPadding = PaddingValues(12.dp, 6.dp),
                    content = { Icon(Icons.Default.CloudSync, null); Text(stringResource(R.string.prirerio_backup_restore_title)) }
                )
                // The weighted spacer takes the leftover width, which pushes the detail button to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                // Opens this rule's detail through the model; unlike the decorative icons above,
                // the Tune icon has a content description.
                IconButton(
                    onClick = { model.openRuleDetail(rule) },
                    content = { Icon(Icons.Default.Tune, "Detail") }
                )
            }
        }
    }
}
