package com.pritarel.app.ui.store

import kotlinx.serialization.json.JsonObject

/**
 * items 的 key 取值
 */
class ReviewsItemsKeyFn(
    private val key: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, else items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
