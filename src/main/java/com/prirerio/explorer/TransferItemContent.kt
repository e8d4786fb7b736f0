/*
 * Renders one row of a transfer list: a direction icon, the file name, a status-dependent action,
 * a progress bar, a status line and a divider. Each call looks up the item by index, and its
 * status string decides which action and text appear. Running transfers get a cancel button that
 * calls the view model. Completed downloads with a local path get an Open button that hands the
 * file to another app through a FileProvider content URI.
 */
package com.prirerio.explorer

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

class TransferItemContent(
    private val items: List<TransferItem>,
    private val vm: ExplorerViewModel,
    private val ctx: Context
) {
    /**
     * Reads items[idx] on every recomposition, so idx must be a valid index into the list captured
     * at construction, or the call throws.
     */
    @Composable operator fun invoke(scope: LazyItemScope, idx: Int) {
                        // Progress is a fraction in 0..1: 512 of 2048 bytes gives 0.25, and 3000
                        // of 2048 is clamped to 1.0.
                        val item = items[idx]
                        // Without a known total, the bar is full only once the transfer completed
                        val progress = if (item.totalBytes > 0) {
                            (item.bytesDone.toFloat() / item.totalBytes.toFloat()).coerceIn(0f, 1f)
                        } else {
                            // A zero or negative total gives 0 for every status except completed,
                            // including running.
                            if (item.status == "completed") 1f else 0f
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 0.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = if (item.isUpload) Icons.Default.Upload else Icons.Default.Download,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.width(8.dp))
                                // Weight 1 gives the name all the width left after the icon and
                                // the trailing action. Single-line ellipsis shortens long names
                                // instead of pushing the button off the row.
                                Text(item.name, modifier = Modifier.weight(1f), maxLines = 1, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis,
                                    softWrap = false
                                )
                                // Only the running and completed statuses get a trailing control;
                                // cancelled, failed and any other value leave the row without one.
                                when (item.status) {
                                    "running" -> {
                                        IconButton(
                                            onClick = { vm.cancelTransfer(item.id) },
                                            modifier = Modifier.size(28.dp)
                                        ) { Icon(Icons.Default.Cancel, contentDescription = "Cancel") }
                                    }
                                    "completed" -> {
                                        // Open is offered only for downloads that have a
                                        // localPath; uploads, and downloads without a path, show
                                        // nothing here.
                                        if (!item.isUpload) {
                                            val path = item.localPath
                                            if (path != null) {
                                                TextButton(
                                                    onClick = {
                                                        runCatching {
                                                            // The whole click handler runs inside runCatching. A
                                                            // path outside the provider's roots, a missing
                                                            // viewer app or any other exception ends in the
                                                            // Cannot open toast instead of a crash.
                                                            val f = java.io.File(path)
                                                            if (f.exists()) {
                                                                // The authority must match a FileProvider declared
                                                                // as the package name plus .files; getUriForFile
                                                                // throws if it does not, or if the file lies outside
                                                                // its configured paths.
                                                                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
                                                                // The provider's type for the URI is tried first,
                                                                // then the lower-cased extension through
                                                                // MimeTypeMap, and finally the wildcard type so a
                                                                // viewer can still be matched.
                                                                val mime = ctx.contentResolver.getType(uri) ?: run {
                                                                    val ext = f.extension.lowercase()
                                                                    android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
                                                                }
                                                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                                                    setDataAndType(uri, mime)
                                                                    // The read grant lets the receiving app open the
                                                                    // content URI. NEW_TASK lets startActivity work when
                                                                    // ctx is not an Activity.
                                                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                }
                                                                ctx.startActivity(intent)
                                                            } else {
                                                                Toast.makeText(ctx, "File not found", Toast.LENGTH_SHORT).show()
                                                            }
                                                        }.onFailure { e -> Toast.makeText(ctx, "Cannot open: ${e.message ?: e::class.java.simpleName}", Toast.LENGTH_SHORT).show() }
                                                    }
                                                ) { Text("Open") }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            // The bar is drawn for every status and uses the error color only when
                            // the status is exactly failed.
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 0.dp, vertical = 4.dp),
                                color = if (item.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                            )
                            // Any status other than running, completed or cancelled is reported as
                            // a failure, showing unknown when error is null.
                            val s = when (item.status) {
                                "running" -> {
                                    // This truncates rather than rounds, so a progress of 0.999
                                    // shows 99%. Speed is converted to Long before formatting,
                                    // which drops any fraction.
                                    val percent = (progress * 100).toInt()
                                    "${percent}% • ${formatBytes(item.bytesDone)} / ${formatBytes(item.totalBytes)} (${formatBytes(item.speedBps.toLong())}/s)"
                                }
                                "completed" -> "Completed • ${formatBytes(item.bytesDone)}"
                                "cancelled" -> "Cancelled"
                                else -> "Failed: ${item.error ?: "unknown"}"
                            }
                            Text(
                                text = s,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The divider sits outside the Column, so each row ends with a half-dp
                        // line below its status text.
                        HorizontalDivider(thickness = 0.5.dp)
    }
}
