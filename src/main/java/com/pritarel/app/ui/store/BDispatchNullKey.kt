package com.pritarel.app.ui.store

/** 对任意参数都返回 null 的函数。 */
object BDispatchNullKey : Function1<Any?, Void?> {
    /**
     * Always returns null; no non-null Void value exists.
     */
    override fun invoke(it: Any?): Void? = null
}
