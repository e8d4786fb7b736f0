/*
 * Opens a tapped local entry in the view model, but only if it is a directory.
 */
package com.prirerio.explorer

import java.io.File

internal class LocalFolderClick(private val file: File, private val vm: ExplorerViewModel) : () -> Unit { override fun invoke() { if (file.isDirectory) vm.navigateLocal(file) } }
