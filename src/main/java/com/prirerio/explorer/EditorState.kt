/*
 * A text editor snapshot where content differing from originalContent shows unsaved edits,
 * alongside loading, saving and error flags.
 */
package com.prirerio.explorer

data class EditorState(val path: String, val name: String, val content: String, val originalContent: String, val loading: Boolean = false, val saving: Boolean = false, val error: String? = null)
