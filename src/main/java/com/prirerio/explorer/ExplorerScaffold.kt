/*
 * Builds the explorer screen on a Material Scaffold and hands each slot builder only the pieces it
 * needs: the top bar, bottom bar, snackbar host, floating action button menu and body content. The
 * constructor gathers the view model, coroutine scope, drawer and snackbar state, the upload
 * picker, the context and several MutableState flags for menus and dialogs. These flags are passed
 * by reference, so a value that one slot writes, such as the FAB menu turning on
 * showNewFolderDialog, is seen by any other code that reads the same state.
 */
package com.prirerio.explorer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ExplorerScaffold(
    private val vm: ExplorerViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showSortMenu: MutableState<Boolean>,
    private val activeTransfers: Int,
    private val snackbarHostState: SnackbarHostState,
    private val showFabMenu: MutableState<Boolean>,
    private val uploadPicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val showNewFolderDialog: MutableState<Boolean>,
    private val showNewFileDialog: MutableState<Boolean>,
    private val ctx: Context,
    private val quickBackupFolder: MutableState<File?>,
    private val showAbout: MutableState<Boolean>,
    private val showBatchCompressDialog: MutableState<Boolean>,
    private val selectedForMenu: MutableState<RemoteEntry?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each status message from the model shows once as a snackbar, then is cleared.
        LaunchedEffect(vm.statusMessage) {
            vm.statusMessage?.let { snackbarHostState.showSnackbar(it); vm.clearStatus() }
        }
        Scaffold(
            topBar = { ExplorerTopBarContent(vm, scope, drawerState, showSortMenu) },
            bottomBar = { explorerBottomBar(vm, activeTransfers) },
            snackbarHost = { explorerSnackbarHost(snackbarHostState) },
            floatingActionButton = {
                ExplorerFabContent(
                    vm,
                    showFabMenu,
                    uploadPicker,
                    showNewFolderDialog,
                    showNewFileDialog,
                )
            },
        ) { innerPadding ->
            ExplorerScaffoldContent(
                vm,
                ctx,
                quickBackupFolder,
                showAbout,
                showBatchCompressDialog,
                selectedForMenu,
            )(innerPadding)
        }
    }
}

// One tab per AppTab; the Transfers tab counts the running transfers.
@Composable
private fun explorerBottomBar(vm: ExplorerViewModel, activeTransfers: Int) {
    NavigationBar {
        AppTab.entries.forEach { tab ->
            val label = when (tab) {
                AppTab.REMOTE -> "Remote"
                AppTab.PHONE -> "Phone"
                AppTab.BACKUP -> "Backup"
                AppTab.TRANSFERS -> if (activeTransfers > 0) "Transfers ($activeTransfers)" else "Transfers"
            }
            val icon = when (tab) {
                AppTab.REMOTE -> Icons.Default.Cloud
                AppTab.PHONE -> Icons.Default.PhoneAndroid
                AppTab.BACKUP -> Icons.Default.Backup
                AppTab.TRANSFERS -> Icons.Default.SwapHoriz
            }
            NavigationBarItem(
                selected = vm.activeTab == tab,
                onClick = { vm.activeTab = tab },
                icon = { Icon(icon, null) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
private fun explorerSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
