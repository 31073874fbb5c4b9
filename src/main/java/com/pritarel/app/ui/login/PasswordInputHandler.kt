package com.pritarel.app.ui.login

// ─── 密码输入 ─────────────────────────────────────────
internal class PasswordInputHandler(
    private val model: LoginViewModel,
) : kotlin.jvm.functions.Function1<String, kotlin.Unit> by model::onPasswordInput
