/*
 * Drives the account-settings screen: it loads the current phone, email and password status, then
 * runs one bottom sheet at a time for changing the phone, changing the password or binding an
 * email. All screen data lives in one UiState exposed as a StateFlow. Input handlers clamp text,
 * sendCode starts a 60-second countdown, and submit dispatches on sheetMode to a flow that sets
 * busy, calls the auth API and clears busy on failure. A phone change takes two steps, because
 * verifying the old number yields a ticket that confirming the new one needs. Phone and password
 * changes end by clearing the login and going to Login, while email binding closes the sheet and
 * reloads.
 */
package com.pritarel.app.ui.account

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.remote.CommonApi
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel : ViewModel() {
    private val commonApi: CommonApi = ServiceLocator.commonApi
    private val auth = ServiceLocator.authApi
    private val session = ServiceLocator.session

    /**
     * sheetMode chooses which flow sendCode and submit run; step matters only to the phone flow (1
     * = verify the old number, 2 = bind the new one), and ticket carries the step-1 proof into
     * step 2.
     */
    data class UiState(
        val loading: Boolean = true,
        val phone: String = "",
        val email: String = "",
        val hasPassword: Boolean = false,
        val busy: Boolean = false,
        val sheetMode: String? = null,  // phone | password | email | null
        val step: Int = 1,
        val countdown: Int = 0,
        val code: String = "",
        val newPhone: String = "",
        val oldPassword: String = "",
        val newPassword: String = "",
        val newPassword2: String = "",
        val emailInput: String = "",
        val ticket: String = ""
    )
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Kept so a new countdown or closeSheet can cancel the running one.
     */
    private var countdownJob: Job? = null
    /**
     * Kept so sendCode can tell that a send is still in flight.
     */
    private var sendJob: Job? = null

    fun load() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val me = commonApi.me()
                _state.update { it.copy(loading = false, phone = me.user.phone, email = me.user.email, hasPassword = me.hasPassword) }
            } catch (_: Exception) { _state.update { it.copy(loading = false) } }
        }
    }

    /**
     * Resets step, countdown and code only; typed fields are cleared by closeSheet.
     */
    fun openSheet(mode: String) { _state.update { it.copy(sheetMode = mode, step = 1, countdown = 0, code = "") } }
    fun closeSheet() {
        countdownJob?.cancel()
        _state.update { it.copy(sheetMode = null, step = 1, countdown = 0, code = "", newPhone = "", oldPassword = "", newPassword = "", newPassword2 = "", emailInput = "", ticket = "") }
    }
    /**
     * Keeps digits and caps the length, so "12a34567" becomes "123456".
     */
    fun onCodeInput(v: String) { _state.update { it.copy(code = v.filter(Char::isDigit).take(6)) } }
    /**
     * Same clamping at 11 digits, which matches the exact length that sendCode and submitPhone
     * require.
     */
    fun onNewPhoneInput(v: String) { _state.update { it.copy(newPhone = v.filter(Char::isDigit).take(11)) } }
    fun onOldPasswordInput(v: String) { _state.update { it.copy(oldPassword = v.take(64)) } }
    fun onNewPasswordInput(v: String) { _state.update { it.copy(newPassword = v.take(64)) } }
    fun onNewPassword2Input(v: String) { _state.update { it.copy(newPassword2 = v.take(64)) } }
    fun onEmailInput(v: String) { _state.update { it.copy(emailInput = v.trim()) } }

    /**
     * Works from a snapshot taken before launching, and returns while busy, while a send is in
     * flight or while a countdown runs, so a code can't be re-sent within the 60-second window.
     */
    fun sendCode() {
        val s = _state.value
        if (s.busy || s.countdown > 0 || sendJob?.isActive == true) return
        sendJob = viewModelScope.launch {
            try {
                if (s.sheetMode == "phone") {
                    // Step 1 sends to the stored current phone, and step 2 sends to the typed new
                    // phone.
                    val target = if (s.step == 1) s.phone else s.newPhone
                    if (!Patterns.PHONE.matcher(target).matches() || target.length != 11) {
                        AppEvents.toast(if (s.step == 1) "当前手机号异常" else "请输入正确的新手机号"); return@launch
                    }
                    auth.sendCode(target); AppEvents.toast("验证码已发送，请查收短信")
                } else if (s.sheetMode == "email") {
                    if (!isValidEmail(s.emailInput)) { AppEvents.toast("请填写有效的邮箱地址"); return@launch }
                    val r = auth.sendEmailCode(s.emailInput)
                    // A non-empty devCode from the server is written into code so the user need
                    // not type it.
                    if (!r.devCode.isNullOrEmpty()) { _state.update { it.copy(code = r.devCode!!) }; AppEvents.toast("验证码已自动填充") }
                    else AppEvents.toast("验证码已发送，请查收邮箱")
                }
                // Reached only after a successful send; early returns and exceptions skip the
                // countdown.
                startCountdown()
            } catch (_: Exception) {}
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            var sec = 60
            // Publishes 60, 59 … 1 once a second, then 0 after the loop so sending is allowed
            // again.
            while (sec > 0) { _state.update { it.copy(countdown = sec) }; delay(1000); sec-- }
            _state.update { it.copy(countdown = 0) }
        }
    }

    fun submit() {
        // The busy flag blocks a second submit while a request runs; a null or unknown sheetMode
        // does nothing.
        val s = _state.value; if (s.busy) return
        when (s.sheetMode) {
            "phone" -> submitPhone(s)
            "password" -> submitPassword(s)
            "email" -> submitEmail(s)
        }
    }

    private fun submitPhone(s: UiState) {
        if (s.step == 1) {
            if (s.code.isEmpty()) { AppEvents.toast("请输入验证码"); return }
            _state.update { it.copy(busy = true) }
            viewModelScope.launch {
                try {
                    val r = auth.verifyOldPhone(s.code)
                    // Stops the step-1 countdown so a code can be sent to the new number right
                    // away.
                    countdownJob?.cancel()
                    _state.update { it.copy(busy = false, step = 2, countdown = 0, code = "", ticket = r.ticket) }
                    AppEvents.toast("身份验证通过，请绑定新手机号")
                } catch (_: Exception) { _state.update { it.copy(busy = false) } }
            }
        } else {
            if (s.newPhone.length != 11) { AppEvents.toast("请输入正确的新手机号"); return }
            if (s.code.isEmpty()) { AppEvents.toast("请输入验证码"); return }
            _state.update { it.copy(busy = true) }
            viewModelScope.launch {
                try {
                    // The ticket from step 1 is sent along with the new number and its code.
                    auth.confirmNewPhone(s.newPhone, s.code, s.ticket)
                    AppEvents.toast("手机号已更新，请重新登录")
                    logoutToLogin()
                } catch (_: Exception) { _state.update { it.copy(busy = false) } }
            }
        }
    }

    private fun submitPassword(s: UiState) {
        if (s.hasPassword) {
            if (s.oldPassword.isEmpty()) { AppEvents.toast("请输入原密码"); return }
        }
        if (s.newPassword.length < 6) { AppEvents.toast("新密码至少 6 位"); return }
        if (s.newPassword != s.newPassword2) { AppEvents.toast("两次输入的新密码不一致"); return }
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                // An account without a password sends null as the old password.
                auth.changePassword(if (s.hasPassword) s.oldPassword else null, s.newPassword)
                AppEvents.toast("密码已修改，请重新登录")
                logoutToLogin()
            } catch (_: Exception) { _state.update { it.copy(busy = false) } }
        }
    }

    private fun submitEmail(s: UiState) {
        if (!isValidEmail(s.emailInput)) { AppEvents.toast("请填写有效的邮箱地址"); return }
        if (s.code.isEmpty()) { AppEvents.toast("请输入邮箱验证码"); return }
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                auth.bindEmail(s.emailInput, s.code)
                AppEvents.toast("邮箱已绑定")
                // Clears busy before closeSheet and load, which reset the sheet and refetch the
                // bound email.
                _state.update { it.copy(busy = false) }
                closeSheet()
                load()
            } catch (_: Exception) { _state.update { it.copy(busy = false) } }
        }
    }

    private fun logoutToLogin() {
        _state.update { it.copy(busy = false) }
        closeSheet()
        // The stored login is cleared before the root is replaced, so the Login route starts with
        // no session.
        session.clearLogin()
        ServiceLocator.navigator.replaceRoot(Route.Login)
    }

    /**
     * Shared by sendCode and submitEmail, so one rule gates both sending a code and binding.
     */
    private fun isValidEmail(v: String): Boolean =
        v.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(v).matches()
}
