/*
 * Draws the explorer's top app bar. Its title and buttons change with vm.activeTab: the Remote tab
 * gets a search toggle, the Phone tab gets a refresh button, and both tabs get an overflow menu.
 * Every action writes view-model state or calls a view-model method directly. The menu's open flag
 * is held by the caller, and every menu item clears it after acting. Opening the drawer is a
 * suspend call, so it runs in the caller's coroutine scope.
 */
package com.prirerio.explorer

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top bar of the explorer screen; showSortMenu controls whether the overflow menu is open.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExplorerTopBarContent(
    vm: ExplorerViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    showSortMenu: MutableState<Boolean>
) {
        // Any tab other than REMOTE is titled "Phone". The menu button launches drawerState.open()
        // in the scope because that call suspends.
        TopAppBar(title = {
            if (vm.activeTab == AppTab.REMOTE && vm.searchActive) {
                OutlinedTextField(vm.searchQuery, { vm.runSearch(it) }, placeholder = { Text("Search") }, singleLine = true)
            } else {
                Text(if (vm.activeTab == AppTab.REMOTE) "Remote" else "Phone")
            }
        }, navigationIcon = {
        IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Default.Menu, null) }
        }, actions = {
        if (vm.activeTab == AppTab.REMOTE) {
            // The check runs after the flip. Closing search also clears searchQuery, while opening
            // keeps whatever query is already there.
            IconButton(onClick = { vm.searchActive = !vm.searchActive; if (!vm.searchActive) vm.searchQuery = "" }) {
                // The icon shows the action a tap will take: Close while search is active, Search
                // while it is not.
                Icon(if (vm.searchActive) Icons.Default.Close else Icons.Default.Search, null)
            }
        }
        if (vm.activeTab == AppTab.PHONE) {
            // This button calls refreshLocalFiles, while the menu's Refresh item calls
            // vm.refresh().
            IconButton(onClick = { vm.refreshLocalFiles() }) { Icon(Icons.Default.Refresh, null) }
        }
        Box {
            // The Box gives the DropdownMenu an anchor, so the menu opens at this button.
            IconButton(onClick = { showSortMenu.value = true }) { Icon(Icons.Default.MoreVert, null) }
            // Tapping outside the menu resets the caller's flag, so the next tap on the button
            // opens it again.
            DropdownMenu(expanded = showSortMenu.value, onDismissRequest = { showSortMenu.value = false }) {
                // Sets activeTab to REMOTE before selecting, so using this item from the Phone tab
                // also switches tabs.
                DropdownMenuItem(text = { Text("Select all") }, onClick = { vm.activeTab = AppTab.REMOTE; vm.selectAllRemote(); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.SelectAll, null) })
                DropdownMenuItem(text = { Text("Sort by name") }, onClick = { vm.setSort(SortField.NAME); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.SortByAlpha, null) })
                DropdownMenuItem(text = { Text("Sort by size") }, onClick = { vm.setSort(SortField.SIZE); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.Storage, null) })
                DropdownMenuItem(text = { Text("Sort by date") }, onClick = { vm.setSort(SortField.DATE); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.DateRange, null) })
                HorizontalDivider()
                // The label and icon read showHidden and describe the change a tap will make.
                DropdownMenuItem(text = { Text(if (vm.showHidden) "Hide hidden files" else "Show hidden files") }, onClick = { vm.toggleHidden(); showSortMenu.value = false }, leadingIcon = { Icon(if (vm.showHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, null) })
                // Opens properties for vm.currentPath, the current location rather than a chosen
                // item.
                DropdownMenuItem(text = { Text("Properties") }, onClick = { vm.openProperties(vm.currentPath); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.Info, null) })
                DropdownMenuItem(text = { Text("Refresh") }, onClick = { vm.refresh(); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.Refresh, null) })
                DropdownMenuItem(text = { Text("Toggle theme") }, onClick = { vm.toggleTheme(); showSortMenu.value = false }, leadingIcon = { Icon(Icons.Default.DarkMode, null) })
            }
        }
        })
}
