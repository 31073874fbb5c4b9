package com.pritarel.app.ui.store

import kotlinx.serialization.json.JsonObject

/**
 * Gives the key of the item at an index, which must be within items.
 */
class BPhotographerKeyLookup(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
