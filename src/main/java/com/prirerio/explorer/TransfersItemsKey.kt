/*
 * Maps a transfers list index to the key of the item at that index.
 */
package com.prirerio.explorer

internal class TransfersItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
