/*
 * Lists a directory via PrirerioBridge, following the view model's showHidden setting.
 */
package com.prirerio.explorer

suspend fun listDirRaw(path: String, model: ExplorerViewModel): String =
    PrirerioBridge.listDir(path, model.showHidden)
