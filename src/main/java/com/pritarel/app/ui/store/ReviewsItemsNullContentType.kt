package com.pritarel.app.ui.store

/**
 * 内容类型：评价全部一种，期为 null。
 */
object ReviewsItemsNullContentType : (Any?) -> Nothing? {
    /**
     * All reviews share one content type; the index is ignored.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Any?): Nothing? = null
}
