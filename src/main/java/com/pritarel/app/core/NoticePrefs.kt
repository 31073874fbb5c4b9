/*
 * Records per scope which notice ids have been closed, in SharedPreferences reached through
 * ServiceLocator.appContext. close reads the current set through closedIds, adds the id and writes
 * the set back.
 */
package com.pritarel.app.core

import android.content.Context

/**
 * 弹屏的“关闭”记录。
 *
 * 记录“已关集合”，关过的不再出现；
 * 老版本留下的单值 `closedId` 也一并并入集合。scope 用来把不同弹屏隔开。
 */
object NoticePrefs {
    private const val PREFS = "pritarel_notice"
    private fun sp() = ServiceLocator.appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 该场景（scope）下已被关闭的 id 集合。 */
    fun closedIds(scope: String): Set<Long> {
        // Until ServiceLocator.init sets appContext this returns an empty set, and close then
        // writes nothing.
        val s = sp() ?: return emptySet()
        val set = s.getStringSet("closedIds_$scope", emptySet()).orEmpty()
            .mapNotNull { it.toLongOrNull() }.toMutableSet()
        // 兼容旧版单值 closedId
        s.getLong("closedId_$scope", 0).takeIf { it > 0 }?.let { set.add(it) }
        return set
    }

    /** 关闭（只关这一条）。 */
    fun close(scope: String, id: Long) {
        // closedIds has already merged the legacy single value, so removing it loses nothing;
        // legacy 5 plus close(7) stores {"5","7"}.
        val set = closedIds(scope).plus(id)
        sp()?.edit()
            ?.putStringSet("closedIds_$scope", set.map { it.toString() }.toSet())
            ?.remove("closedId_$scope")   // 旧值并入集合后清掉
            ?.apply()
    }
}
