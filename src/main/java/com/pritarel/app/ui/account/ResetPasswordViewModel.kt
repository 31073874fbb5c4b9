/*
 * Drives a password reset or change form: holds input in a state flow, checks it on submit, calls
 * the auth API, and on success clears the login and makes the login route the root. bind fixes the
 * mode before use; when not forced it asks me() whether the old password is needed. The busy flag
 * blocks repeat submits until the call ends.
 */
package com.pritarel.app.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ResetPasswordViewModel : ViewModel() {

    private val authApi = ServiceLocator.authApi
    private val session = ServiceLocator.session

    data class UiState(
        val force: Boolean = true,
        val needOldPassword: Boolean = false,
        val oldPassword: String = "",
        val newPassword: String = "",
        val newPassword2: String = "",
        val busy: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var bound = false

    fun bind(force: Boolean) {
        // Only the first call takes effect, so a later bind with another force value is ignored.
        if (bound) return
        bound = true
        _state.update { it.copy(force = force, needOldPassword = !force) }
        // force=false：拉 me()，如果用户 mustChangePassword=false → 要求输入旧密码。
        if (!force) loadMustChangePassword()
    }

    private fun loadMustChangePassword() {
        viewModelScope.launch {
            try {
                val me = ServiceLocator.commonApi.me()
                // For example, mustChangePassword=true gives needOldPassword=false, hiding the
                // old-password requirement.
                _state.update { it.copy(needOldPassword = !me.mustChangePassword) }
            } catch (e: Exception) {
                // 拉取失败时保持当前状态
            }
        }
    }

    /**
     * Each input is cut to its first 64 characters.
     */
    fun onOldPasswordInput(v: String) = _state.update { it.copy(oldPassword = v.take(64)) }
    fun onNewPasswordInput(v: String) = _state.update { it.copy(newPassword = v.take(64)) }
    fun onNewPassword2Input(v: String) = _state.update { it.copy(newPassword2 = v.take(64)) }

    fun submit() {
        // This snapshot is what the coroutine sends, so edits made after submit do not change the
        // request.
        val s = _state.value
        if (s.busy) return
        if (s.needOldPassword && s.oldPassword.isEmpty()) {
            AppEvents.toast("请输入原密码"); return
        }
        if (s.newPassword.length < 6) {
            AppEvents.toast("新密码至少 6 位"); return
        }
        if (s.newPassword != s.newPassword2) {
            AppEvents.toast("两次输入的新密码不一致"); return
        }
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                if (s.force) {
                    authApi.resetPassword(s.newPassword)
                } else {
                    // When the old password is not required, null is passed instead.
                    authApi.changePassword(s.oldPassword.takeIf { s.needOldPassword }, s.newPassword)
                }
                AppEvents.toast("密码已更新，请重新登录")
                session.clearLogin()
                ServiceLocator.navigator.replaceRoot(Route.Login)
            } catch (e: Exception) {
                // 失败时仅复位 busy
            }
            // Runs after both success and a caught exception.
            _state.update { it.copy(busy = false) }
        }
    }
}
