package com.pritarel.app.ui.store

import kotlinx.serialization.json.JsonObject

/**
 * items 的 content 类型取值
 */
class ReviewsItemsContentTypeFn(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, else items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
