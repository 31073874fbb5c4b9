/*
 * Keeps small local settings in SharedPreferences: the last login phone, a one-shot prefill for
 * switching accounts, and notification switches keyed by role and type.
 */
package com.pritarel.app.core

import android.content.Context

/** 轻量设置（本地）：最近一次登录账号 + 切换账号标志 */
object SettingsPrefs {
    private const val PREFS = "pritarel_settings"

    private fun sp() = ServiceLocator.appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun putLastLoginPhone(phone: String) { sp()?.edit()?.putString("lastLoginPhone", phone)?.apply() }
    /**
     * Returns an empty string both when nothing is stored and before ServiceLocator.init.
     */
    fun lastLoginPhone(): String = sp()?.getString("lastLoginPhone", "") ?: ""

    /** 切换账号：记住当前账号，供下次取出预填（取出后即清除） */
    fun markSwitch() { sp()?.edit()?.putString("switchPrefill", lastLoginPhone())?.apply() }
    fun takeSwitchPrefill(): String? {
        val s = sp() ?: return null
        val v = s.getString("switchPrefill", null)
        // Removing the value after reading it makes the prefill one-shot, so a second call returns
        // null until markSwitch runs again.
        if (v != null) s.edit().remove("switchPrefill").apply()
        return v
    }

    /** 通知偏好（本地开关，按角色+具体类型）：默认 true。 */
    fun notificationEnabled(role: String, type: String): Boolean =
        sp()?.getBoolean("notify_${role}_$type", true) ?: true

    fun setNotificationEnabled(role: String, type: String, on: Boolean) {
        // Stored under the same key that notificationEnabled reads.
        sp()?.edit()?.putBoolean("notify_${role}_$type", on)?.apply()
    }
}
