/*
 * Provides the remote-mode action menu without holding state of its own: menu visibility and both
 * create dialogs live in MutableState objects passed in by the caller, so this code only flips
 * flags that the caller reads to draw its dialogs. Upload hands a MIME filter to a launcher the
 * caller registered, and the picked URIs go to that caller's result callback. Switching to the
 * phone tab and opening properties go straight through the view model.
 */
package com.prirerio.explorer

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * ExplorerScreen 文件管理页的悬浮操作按钮群（仅在远程浏览模式下显示）。
 *
 * 本组件负责：
 *  1. 渲染漂浮按钮，点击后展开菜单
 *  2. 渲染 DropdownMenu，列出「上传 / 本地文件 / 新建文件夹 / 新建文件 / 属性」操作
 *  3. 点击任一菜单项时先关闭菜单（`showFabMenu`），再执行对应操作
 */
@Composable
internal fun ExplorerFabContent(
    vm: ExplorerViewModel,
    showFabMenu: MutableState<Boolean>,
    uploadPicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    showNewFolderDialog: MutableState<Boolean>,
    showNewFileDialog: MutableState<Boolean>,
) {
    // The button and menu are emitted only while the remote tab is active; on any other tab this
    // composable emits nothing.
    if (vm.activeTab == AppTab.REMOTE) {
        Box {
            // Clicking the button only opens the menu, despite the upload icon; no upload starts
            // until the menu item is chosen.
            FloatingActionButton(
                onClick = { showFabMenu.value = true },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) { Icon(Icons.Default.UploadFile, stringResource(R.string.fab_upload)) }
            // Tapping outside or pressing back clears the same shared flag that each item clears
            // before acting.
            DropdownMenu(
                expanded = showFabMenu.value,
                onDismissRequest = { showFabMenu.value = false },
            ) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.fab_upload)) },
                    onClick = {
                        showFabMenu.value = false
                        uploadPicker.launch(arrayOf("*/*"))
                    },
                    leadingIcon = { Icon(Icons.Default.UploadFile, null, modifier = Modifier.size(20.dp)) },
                )
                // The tab is set before the refresh, so the local list is reloaded for the phone
                // view; a composition that sees the new tab drops this button through the check
                // above.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.tab_phone)) },
                    onClick = {
                        showFabMenu.value = false
                        vm.activeTab = AppTab.PHONE
                        vm.refreshLocalFiles()
                    },
                    leadingIcon = { Icon(Icons.Default.PhoneAndroid, null, modifier = Modifier.size(20.dp)) },
                )
                // Only raises the caller's flag; naming and creating the folder happen wherever
                // that dialog is drawn.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.new_folder)) },
                    onClick = {
                        showFabMenu.value = false
                        showNewFolderDialog.value = true
                    },
                    leadingIcon = { Icon(Icons.Default.CreateNewFolder, null, modifier = Modifier.size(20.dp)) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.new_file)) },
                    onClick = {
                        showFabMenu.value = false
                        showNewFileDialog.value = true
                    },
                    leadingIcon = { Icon(Icons.Default.NoteAdd, null, modifier = Modifier.size(20.dp)) },
                )
                // Properties open for the directory being browsed, not for a selected entry.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.properties)) },
                    onClick = {
                        showFabMenu.value = false
                        vm.openProperties(vm.currentPath)
                    },
                    leadingIcon = { Icon(Icons.Default.Info, null, modifier = Modifier.size(20.dp)) },
                )
            }
        }
    }
}
