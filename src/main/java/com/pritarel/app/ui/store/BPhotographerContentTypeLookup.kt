package com.pritarel.app.ui.store

import kotlinx.serialization.json.JsonObject

/**
 * Gives the content type of the item at an index in items.
 */
class BPhotographerContentTypeLookup(
    private val contentType: (JsonObject?) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
