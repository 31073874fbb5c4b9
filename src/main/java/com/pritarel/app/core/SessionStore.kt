/*
 * Keeps the login session in private SharedPreferences and mirrors it as a StateFlow. Every login,
 * logout or account switch goes through switchTo. switchTo rewrites the stored fields, clears
 * LastGood and bumps generation. Code that captured a State earlier checks it with withCurrent or
 * unauthorized, so results belonging to an old session are dropped.
 */
package com.pritarel.app.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * 登录会话：持久化在 SharedPreferences（pritarel_session），构造时恢复。
 * generation 在每次登录 / 退出 / 换号时递增；applyMe 与未读数更新不改变它。
 */
class SessionStore(context: Context, @Suppress("unused") json: Json) {

    data class State(
        val token: String = "",
        val role: String = "",
        val aIdentity: String = "",
        val isLoggedIn: Boolean = false,
        val generation: Long = 0,
        /** 员工角色（admin / cs / retoucher / finance）；"" = 店主 */
        val staffRole: String = "",
        val unread: Int = 0,
    )

    /** 会话已变更：旧会话发起的请求 / 处理被丢弃（按取消处理，不算失败） */
    class StaleSessionException : CancellationException("会话已变更")

    private val prefs = context.getSharedPreferences("pritarel_session", Context.MODE_PRIVATE)

    /**
     * Restored at construction: logged in exactly when a token is stored. generation restarts at
     * 0, and unread stays 0 until restoreUnread.
     */
    private val _state = MutableStateFlow(
        prefs.getString("token", "").orEmpty().let { token ->
            State(
                token = token,
                role = prefs.getString("role", "").orEmpty(),
                aIdentity = prefs.getString("aIdentity", "").orEmpty(),
                isLoggedIn = token.isNotEmpty(),
                staffRole = prefs.getString("staffRole", "").orEmpty(),
            )
        }
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * staffRole comes from the "role" field of staff; it is "" when staff or that field is absent.
     */
    fun saveLogin(
        token: String,
        role: String,
        user: JsonObject? = null,
        profile: JsonObject? = null,
        frozen: Boolean = false,
        staff: JsonObject? = null,
        aIdentity: String = "",
    ) = switchTo(token, role, aIdentity, staffRoleOf(staff))

    fun clearLogin() = switchTo("", "", "", "")

    /** 刷新用户资料，不换代 */
    fun applyMe(user: JsonObject?, profile: JsonObject?, frozen: Boolean, staff: JsonObject?) {
        // Only staffRole changes, so in-flight requests from this session stay valid.
        val staffRole = staffRoleOf(staff)
        prefs.edit().putString("staffRole", staffRole).apply()
        _state.update { it.copy(staffRole = staffRole) }
    }

    fun setUnread(n: Int) {
        prefs.edit().putInt("unread", n).apply()
        _state.update { it.copy(unread = n) }
    }

    /**
     * Reads the stored count, or 0 when none was saved.
     */
    fun restoreUnread() {
        _state.update { it.copy(unread = prefs.getInt("unread", 0)) }
    }

    /** expected 仍是当前代时执行 block，否则抛 StaleSessionException */
    inline fun <T> withCurrent(expected: State, block: () -> T): T {
        // Example: a request captured generation 3, then logout moved it to 4, so block is
        // skipped. The exception is a CancellationException and ends the coroutine quietly.
        if (state.value.generation != expected.generation) throw StaleSessionException()
        return block()
    }

    /** 401：仍是发起请求的那一代才退出登录、提示并通知界面回到登录页 */
    fun unauthorized(expected: State, message: String) {
        // A late 401 from an older session must not log out the newer one.
        if (state.value.generation != expected.generation) return
        clearLogin()
        AppEvents.toast(message)
        AppEvents.emitUnauthorized()
    }

    private fun staffRoleOf(staff: JsonObject?) = staff?.get("role").asStringOrNull().orEmpty()

    private fun switchTo(token: String, role: String, aIdentity: String, staffRole: String) {
        prefs.edit()
            .putString("token", token).putString("role", role).putString("aIdentity", aIdentity)
            .putString("staffRole", staffRole).putInt("unread", 0)
            .apply()
        // Cleared before the new state is published, so pages reacting to the new generation do
        // not start from the previous account's snapshots.
        LastGood.clear()
        _state.update {
            // Generation grows by one on every switch, including logout, e.g. 5 to 6; unread
            // resets to 0.
            State(token, role, aIdentity, token.isNotEmpty(), it.generation + 1, staffRole, 0)
        }
    }
}
