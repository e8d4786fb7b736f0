/*
 * On invoke, asks the view model to upload the given file or folder.
 */
package com.prirerio.explorer

import java.io.File

internal class FileUploadClick(private val vm: ExplorerViewModel, private val file: File) : () -> Unit { override fun invoke() { vm.uploadLocalFileOrFolder(file) } }
