package com.pritarel.app.ui.store

/** 按下标取出 [items] 中的元素，并交给 [key] 求值。 */
class BDispatchKeyFn(private val key: Function1<Any, Any>, private val items: List<Any>) :
    Function1<Int, Any> {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
