package com.pritarel.app.ui.store

class ItemsKeyLookup<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Maps a list position to that item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
