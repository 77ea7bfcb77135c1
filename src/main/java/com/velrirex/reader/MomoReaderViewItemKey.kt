/*
 * Wraps a key function so callers pass only an index and the item is fetched from the list.
 */
package com.velrirex.reader

class MomoReaderViewItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(index, items[index])
}
