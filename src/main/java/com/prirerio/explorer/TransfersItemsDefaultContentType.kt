/*
 * Supplies the fallback per-item lookup for the transfers list, which always returns null.
 */
package com.prirerio.explorer

// Default content type for list items: every item maps to null.
internal object TransfersItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
