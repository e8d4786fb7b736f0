/*
 * Writes the editor's current content to its file path.
 */
package com.prirerio.explorer

suspend fun saveEditorRaw(ed: EditorState): String = PrirerioBridge.writeTextFile(ed.path, ed.content)
