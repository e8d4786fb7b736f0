/*
 * Draws the body of a navigation drawer: a gradient header with the connected user and host,
 * quick-location entries, optional mount entries, tab switches and session actions. Each entry
 * launches a coroutine on the given scope to close the drawer, then acts on the view model at once
 * without waiting for that close to finish. It navigates to a path, sets activeTab, raises the
 * caller's showAbout flag or calls disconnect. Highlighting is recomputed on each composition from
 * vm.currentPath and vm.activeTab.
 */
package com.prirerio.explorer

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this must be called inside a Column, which stacks the header,
 * dividers and items. activeTransfers only feeds the Transfers badge. showAbout belongs to the
 * caller, and this code only ever sets it to true.
 */
@Composable
internal fun ColumnScope.DrawerSheetContent(
    vm: ExplorerViewModel,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    activeTransfers: Int,
    showAbout: MutableState<Boolean>
) {
    Box(modifier = Modifier.fillMaxWidth()
        .background(Brush.linearGradient(colors = listOf(PrirerioNavy, Color(0xFF123B58))))
        .padding(horizontal = 20.dp, vertical = 22.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(painter = painterResource(id = R.drawable.prirerio_logo_dark), contentDescription = "Prirerio", modifier = Modifier.height(30.dp), contentScale = ContentScale.Fit)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // An 8 dp box clipped with 4 dp corner radii comes out as a circle, a status dot
                // drawn in PrirerioSuccess.
                Box(modifier = Modifier
                    .size(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(PrirerioSuccess))
                // Shows the view model's remoteUser and remoteHostname joined as user@host, in
                // monospace.
                Text(text = "${vm.remoteUser}@${vm.remoteHostname}", style = MaterialTheme.typography.bodySmall, color = Color(0xFFD6EEF8), fontFamily = FontFamily.Monospace)
            }
        }
    }
    HorizontalDivider(modifier = Modifier.padding(bottom = 8.dp))
    Text("Quick Locations", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
    // Label, target path and icon of each quick navigation entry
    val quickItems = listOf(
        Triple("Home", vm.remoteHome, Icons.Default.Home),
        Triple("Root (/)", "/", Icons.Default.Storage),
        Triple("/etc", "/etc", Icons.Default.Settings),
        Triple("/var/www", "/var/www", Icons.Default.Public)
    )
    // Each Triple is destructured into label, target path and icon.
    quickItems.forEach { (label, path, icon) ->
        val selected = vm.currentPath == path
        // Selection is exact string equality, so a current path with a trailing slash highlights
        // nothing. If remoteHome is "/", both Home and Root (/) are highlighted.
        NavigationDrawerItem(label = { Text(label) }, selected = selected, onClick = { coroutineScope.launch { drawerState.close() }; vm.navigateTo(path) }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(icon, null, Modifier.size(20.dp)) })
    }
    // The whole section, including its divider and heading, is skipped when no mounts are listed.
    if (vm.mounts.isNotEmpty()) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Mounted Drives", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        vm.mounts.forEach { mount: MountEntry ->
            val selected = vm.currentPath == mount.mountPoint
            // The label pairs the mount point with its filesystem type, for example "/mnt/data
            // (ext4)". The item is highlighted only when currentPath equals the mount point
            // exactly.
            NavigationDrawerItem(label = { Text("${mount.mountPoint} (${mount.fsType})", fontFamily = FontFamily.Monospace) }, selected = selected, onClick = { coroutineScope.launch { drawerState.close() }; vm.navigateTo(mount.mountPoint) }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(Icons.Default.FolderSpecial, null, Modifier.size(20.dp)) })
        }
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    // Backup and Transfers change vm.activeTab instead of the path. Each is highlighted while that
    // tab is active, independent of the location items above.
    NavigationDrawerItem(label = { Text("Backup", fontFamily = FontFamily.Monospace, fontSize = 12.sp) }, selected = vm.activeTab == AppTab.BACKUP, onClick = { coroutineScope.launch { drawerState.close() }; vm.activeTab = AppTab.BACKUP }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(Icons.Default.Backup, null, Modifier.size(18.dp)) })
    // The count is shown only when positive: 3 gives "Transfers (3)", while 0 gives plain
    // "Transfers".
    NavigationDrawerItem(label = { val badge = if (activeTransfers > 0) " ($activeTransfers)" else ""; Text("Transfers$badge", fontFamily = FontFamily.Monospace, fontSize = 12.sp) }, selected = vm.activeTab == AppTab.TRANSFERS, onClick = { coroutineScope.launch { drawerState.close() }; vm.activeTab = AppTab.TRANSFERS }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(Icons.Default.SwapHoriz, null, Modifier.size(18.dp)) })
    // About is never shown as selected. It only closes the drawer and sets the shared flag.
    NavigationDrawerItem(label = { Text("About") }, selected = false, onClick = { coroutineScope.launch { drawerState.close() }; showAbout.value = true }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(Icons.Default.Info, null, Modifier.size(20.dp)) })
    // This item and the next differ only in the flag passed to vm.disconnect. This one passes
    // false.
    NavigationDrawerItem(label = { Text("Disconnect") }, selected = false, onClick = { coroutineScope.launch { drawerState.close() }; vm.disconnect(false) }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(Icons.Default.Logout, null, Modifier.size(20.dp)) })
    // Passes true, and its icon alone is tinted with PrirerioDanger.
    NavigationDrawerItem(label = { Text("Disconnect & Clear") }, selected = false, onClick = { coroutineScope.launch { drawerState.close() }; vm.disconnect(true) }, modifier = Modifier.padding(horizontal = 12.dp), icon = { Icon(Icons.Default.LinkOff, null, Modifier.size(20.dp), tint = PrirerioDanger) })
}
