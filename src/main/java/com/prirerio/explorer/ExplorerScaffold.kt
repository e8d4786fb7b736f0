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
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class ExplorerScaffold(
    private val vm: ExplorerViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showSortMenu: MutableState<Boolean>,
    private val activeTransfers: Int,
    private val snackbarHostState: SnackbarHostState,
    private val showFabMenu: MutableState<Boolean>,
    private val uploadPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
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
        Scaffold(
            topBar = { explorerTopBar(vm, scope, drawerState, showSortMenu) },
            bottomBar = { explorerBottomBar(vm, activeTransfers) },
            snackbarHost = { explorerSnackbarHost(snackbarHostState) },
            floatingActionButton = {
                explorerFabMenu(
                    vm,
                    showFabMenu,
                    uploadPicker,
                    showNewFolderDialog,
                    showNewFileDialog,
                )
            },
        ) { innerPadding ->
            explorerContent(
                innerPadding,
                vm,
                ctx,
                quickBackupFolder,
                showAbout,
                showBatchCompressDialog,
                selectedForMenu,
            )
        }
    }
}
