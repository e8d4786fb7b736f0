/*
 * Supplies a per-item lookup that ignores its argument and returns null.
 */
package com.prirerio.explorer

// Default content type for list items: every item maps to null.
internal object ExplorerItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
