/*
 * Shares the last successful results per key across threads until SessionStore clears them;
 * storing null removes the key.
 */
package com.pritarel.app.core

import java.util.concurrent.ConcurrentHashMap

/** 内存中的"上次成功"快照，供页面先显示旧数据再刷新；登录 / 退出 / 换号时由 SessionStore 清空。 */
object LastGood {
    @PublishedApi internal val map = ConcurrentHashMap<String, Any>()

    /**
     * A value of another type reads as null.
     */
    inline fun <reified T> get(key: String): T? = map[key] as? T

    fun put(key: String, value: Any?) {
        if (value == null) map.remove(key) else map[key] = value
    }

    fun clear() = map.clear()
}
