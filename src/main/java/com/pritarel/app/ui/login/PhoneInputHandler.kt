package com.pritarel.app.ui.login

// ─── 手机号输入 ───────────────────────────────────────
internal class PhoneInputHandler(
    private val model: LoginViewModel,
) : kotlin.jvm.functions.Function1<String, kotlin.Unit> by model::onPhoneInput
