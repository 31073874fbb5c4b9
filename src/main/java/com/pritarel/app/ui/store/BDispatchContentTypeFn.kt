package com.pritarel.app.ui.store

/** 按下标取出 [items] 中的元素，并交给 [contentType] 求值，结果可为 null。 */
class BDispatchContentTypeFn(private val contentType: Function1<Any, Any?>, private val items: List<Any>) :
    Function1<Int, Any?> {
    /**
     * A null from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
