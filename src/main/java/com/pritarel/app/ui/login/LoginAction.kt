package com.pritarel.app.ui.login

// ─── 登录/注册 ────────────────────────────────────────
internal class LoginAction(
    private val model: LoginViewModel,
) : kotlin.jvm.functions.Function0<kotlin.Unit> by model::login
