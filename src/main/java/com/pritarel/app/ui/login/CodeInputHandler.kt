package com.pritarel.app.ui.login

// ─── 验证码输入 ───────────────────────────────────────
internal class CodeInputHandler(
    private val model: LoginViewModel,
) : kotlin.jvm.functions.Function1<String, kotlin.Unit> by model::onCodeInput
