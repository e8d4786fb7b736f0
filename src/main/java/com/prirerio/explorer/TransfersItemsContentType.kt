/*
 * Maps a transfers list index to that item's content type; an index out of range throws.
 */
package com.prirerio.explorer

internal class TransfersItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
