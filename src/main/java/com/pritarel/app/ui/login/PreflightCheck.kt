/*
 * Waits 500 ms, then asks the auth API about the phone for this role and copies the registered,
 * password and status flags into the login state. It toasts warnings for known statuses or an
 * unregistered B phone, and swallows any exception.
 */
package com.pritarel.app.ui.login

import com.pritarel.app.core.AppEvents
import kotlinx.coroutines.flow.update

// ─── 预检（延迟 500ms）───────────────────────────────
internal suspend fun LoginViewModel.preflightCheck(role: String, phone: String) {
    kotlinx.coroutines.delay(500)
    try {
        // Identity is sent only for role C with identities enabled; otherwise null is passed.
        val needId = role == "C" && identitiesEnabled
        val res = authApi.checkPhone(phone, role, if (needId) _state.value.identity else null)
        _state.update {
            it.copy(
                accountRegistered = res.registered,
                hasPassword = res.hasPassword,
                accountStatus = res.status
            )
        }
        // 提前提示帐号状态
        when (res.status) {
            "pending" -> AppEvents.toast("账号审核中，请耐心等待")
            "rejected" -> AppEvents.toast("审核未通过，请联系平台")
            "disabled" -> AppEvents.toast("账号已禁用，请联系平台")
        }
        if (role == "B" && !res.registered) {
            AppEvents.toast("该手机号尚未注册摄影店账号，请前往网页端注册")
        }
    } catch (_: Exception) {}
}
