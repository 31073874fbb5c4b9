package com.pritarel.app.ui.store

class ItemsContentTypeLookup<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Maps a list position to that item's content type; null is allowed here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
