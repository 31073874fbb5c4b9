/*
 * Keeps up to 8 recently used store names as one newline-joined string in private
 * SharedPreferences. load splits them back, and remember moves a name to the front.
 */
package com.pritarel.app.ui.store

import android.content.Context
import android.content.SharedPreferences

/**
 * 发起方门店名：最近使用的门店名记忆（SharedPreferences，换行分隔，最多 8 个）。
 */
object StoreNameMemory {
    private const val PREFS = "pritarel_store_a_names"
    private const val KEY = "recent"
    private const val MAX = 8
    private const val SEP = "\n"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 最近使用的门店名（最近的在前）。空/纯空白名忽略。 */
    fun load(ctx: Context): List<String> =
        (sp(ctx).getString(KEY, "") ?: "").split(SEP).map { it.trim() }.filter { it.isNotEmpty() }

    /** 记一个用过的门店名（去重+置顶），返回更新后的列表。 */
    fun remember(ctx: Context, name: String): List<String> {
        val n = name.trim()
        if (n.isEmpty()) return load(ctx)
        // For example, with [A, B, C] stored, remember("B") gives [B, A, C]. A ninth distinct name
        // pushes out the oldest.
        val next = (listOf(n) + load(ctx).filter { it != n }).take(MAX)
        sp(ctx).edit().putString(KEY, next.joinToString(SEP)).apply()
        return next
    }
}
