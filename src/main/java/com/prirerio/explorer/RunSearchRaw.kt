/*
 * Searches the current path with the query, trimmed of surrounding whitespace.
 */
package com.prirerio.explorer

suspend fun runSearchRaw(model: ExplorerViewModel, query: String): String = PrirerioBridge.search(model.currentPath, query.trim())
