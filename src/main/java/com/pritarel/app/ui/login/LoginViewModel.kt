/*
 * Holds the login screen's form in one StateFlow and drives SMS code sending, a 60-second resend
 * countdown, an account preflight and the login request. Every edit is a copy() update. Changing
 * role, identity or phone clears the preflight fields and restarts the preflight job once the
 * phone has 11 digits. A successful login saves the session and the phone, then replaces the
 * navigation root. The view model also watches the session and resets the form when a logged-in
 * state turns into logged out.
 */
package com.pritarel.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.SettingsPrefs
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.remote.AuthApi
import com.pritarel.app.ui.nav.Route
import com.pritarel.shared.BuildConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 登录：发送验证码（60s 倒计时）、验证码 / 密码登录、手机号预检、协议勾选。 */
class LoginViewModel : ViewModel() {
    /**
     * Resolved once from ServiceLocator when the view model is created.
     */
    internal val authApi: AuthApi = ServiceLocator.authApi
    /** 是否按入驻身份登录（由登录页传入的身份列表决定） */
    internal var identitiesEnabled: Boolean = false

    /**
     * countdown holds the seconds left before sendCode will send again. Zero means sending is
     * allowed.
     */
    data class UiState(
        val role: String = "A",
        val identity: String = "",
        val loginType: String = "sms",   // sms | password
        val phone: String = "",
        val code: String = "",
        val password: String = "",
        val countdown: Int = 0,
        val sending: Boolean = false,
        val passwordVisible: Boolean = false,
        val agreed: Boolean = false,
        val logging: Boolean = false,
        /** 预检结果：null = 未知 */
        val accountRegistered: Boolean? = null,
        val hasPassword: Boolean? = null,
        val accountStatus: String? = null,
    )

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * At most one countdown and one preflight run at a time, because each launch cancels the
     * previous job first.
     */
    private var countdownJob: Job? = null
    private var preflightJob: Job? = null

    init {
        // Runs before the session watcher starts, so the phone is prefilled before the screen
        // first reads state.
        reset()
        // 会话结束（退出 / 切换账号 / 401）后，登录页回到新建时的样子，身份保持登录页所设
        viewModelScope.launch {
            // drop(1) skips the value current at subscription, so only a later change to logged
            // out resets the form. distinctUntilChanged stops repeated false values from resetting
            // it again.
            ServiceLocator.session.state.map { it.isLoggedIn }.distinctUntilChanged().drop(1).collect { if (!it) reset() }
        }
    }

    private fun reset() {
        // Cancelling first stops a running countdown or preflight from writing into the fresh
        // state.
        countdownJob?.cancel()
        preflightJob?.cancel()
        // 切换账号时预填刚退出的账号，否则预填上次登录的手机号
        val last = SettingsPrefs.takeSwitchPrefill() ?: SettingsPrefs.lastLoginPhone()
        // 401 时登录页可能先于此处组合，其 SideEffect 不会再切换身份，故保留当前身份
        _state.value = UiState(role = _state.value.role, phone = last)
    }

    /** 角色不变时不做任何事（登录页每次组合后都会调用） */
    fun switchRole(role: String) {
        if (_state.value.role == role) return
        // Preflight results belong to the previous role, so they are cleared before a new check.
        _state.update { it.copy(role = role, accountRegistered = null, hasPassword = null, accountStatus = null) }
        runPreflight()
    }

    /**
     * Only read in login(), and there only when the role is C.
     */
    fun setIdentitiesEnabled(on: Boolean) { identitiesEnabled = on }

    fun switchIdentity(id: String) {
        if (_state.value.identity == id) return
        _state.update { it.copy(identity = id, accountRegistered = null, hasPassword = null, accountStatus = null) }
        runPreflight()
    }

    /**
     * Switching the login type keeps the code and password already typed.
     */
    fun switchLoginType(t: String) { _state.update { it.copy(loginType = t) } }

    fun updatePhone(v: String) {
        // Keeps at most 11 digits. For example, pasting "138-0013-8000 9" gives the 12 digits
        // 138001380009, which are cut to 13800138000.
        _state.update { it.copy(phone = v.filter(Char::isDigit).take(11), accountRegistered = null, hasPassword = null, accountStatus = null) }
        runPreflight()
    }
    /**
     * The code field keeps at most 6 digits, and the password keeps at most 64 characters of any
     * kind.
     */
    fun updateCode(v: String) { _state.update { it.copy(code = v.filter(Char::isDigit).take(6)) } }
    fun updatePassword(v: String) { _state.update { it.copy(password = v.take(64)) } }
    fun togglePasswordVisible() { _state.update { it.copy(passwordVisible = !it.passwordVisible) } }
    fun toggleAgreed() { _state.update { it.copy(agreed = !it.agreed) } }

    /** 手机号满 11 位后预检（preflightCheck 内部延迟 500ms，新输入取消上一次） */
    private fun runPreflight() {
        // The job is cancelled even when the phone is now too short, so a stale result cannot land
        // on an edited number.
        preflightJob?.cancel()
        val s = _state.value
        if (s.phone.length != 11) return
        // Captures role and phone at launch time, so later edits do not change what this job
        // checks.
        preflightJob = viewModelScope.launch { preflightCheck(s.role, s.phone) }
    }

    fun sendCode() {
        val s = _state.value
        // A send already in flight or a running countdown ignores the tap.
        if (s.sending || s.countdown > 0) return
        if (s.phone.length != 11) { AppEvents.toast("请输入正确的手机号"); return }
        // Set before the coroutine starts, so a second tap in the meantime returns at the guard
        // above.
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                val r = authApi.sendCode(s.phone)
                // 仅开发环境允许服务端直接回填验证码
                if (BuildConfig.ALLOW_DEV_CODE && !r.devCode.isNullOrEmpty()) {
                    _state.update { it.copy(code = r.devCode) }
                    AppEvents.toast("验证码已自动填充")
                } else AppEvents.toast("验证码已发送，请查收短信")
                // The countdown starts only after the send succeeds. A failed send allows an
                // immediate retry.
                startCountdown()
            } catch (_: Exception) {
                // 失败提示已由 ApiClient 给出
            } finally {
                // Runs on success, on failure and on cancellation, so the button never stays in
                // the sending state.
                _state.update { it.copy(sending = false) }
            }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Writes 60, 59 … 1, one value per second, then 0. The first value shows at once, and
            // resend unlocks about 60 seconds later.
            var sec = 60
            while (sec > 0) { _state.update { it.copy(countdown = sec) }; delay(1000); sec-- }
            _state.update { it.copy(countdown = 0) }
        }
    }

    fun login() {
        val s = _state.value
        // Each check that fails shows one toast and stops. The agreement is checked before the
        // phone, and the phone before the credential.
        if (s.logging) return
        if (!s.agreed) { AppEvents.toast("请先阅读并同意《用户协议》和《隐私政策》"); return }
        if (s.phone.length != 11) { AppEvents.toast("请输入正确的手机号"); return }
        val byPassword = s.loginType == "password"
        if (byPassword && s.password.length < 6) { AppEvents.toast("请输入密码（至少 6 位）"); return }
        if (!byPassword && s.code.isEmpty()) { AppEvents.toast("请输入验证码"); return }
        _state.update { it.copy(logging = true) }
        viewModelScope.launch {
            try {
                // Phone, code and role are always sent. The password is sent only for password
                // login. The identity is sent only for role C with identities enabled.
                val res = authApi.login(
                    s.phone, s.code, s.role,
                    if (byPassword) s.password else null,
                    if (s.role == "C" && identitiesEnabled) s.identity else null,
                )
                // Re-encodes the user DTO as a JsonObject for the session. A result that is not an
                // object becomes null.
                val user = AppJson.instance.encodeToJsonElement(UserDto.serializer(), res.user) as? JsonObject
                // frozen counts as true only when its string form is exactly "true". A missing
                // value gives false.
                ServiceLocator.session.saveLogin(res.token, s.role, user, res.profile as? JsonObject, res.frozen?.toString() == "true")
                // Saved so that a later reset can prefill this phone when no switch prefill is
                // pending.
                SettingsPrefs.putLastLoginPhone(s.phone)
                // 平台重置过密码：先设置新密码
                ServiceLocator.navigator.replaceRoot(if (res.mustChangePassword) Route.ResetPassword(true) else Route.BHome)
            } catch (_: Exception) {
                // 失败提示已由 ApiClient 给出，停留在登录页
            } finally {
                // Runs on every outcome, so login() can be called again after an error.
                _state.update { it.copy(logging = false) }
            }
        }
    }
}
