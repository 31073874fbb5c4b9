package com.pritarel.app.ui.account

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A (String) -> Unit bound to an AccountViewModel instance.
 */
internal class AccountScreenOnCodeInput7_4_1(p0: Any?) :
    FunctionReferenceImpl(1, p0, AccountViewModel::class.java, "onCodeInput", "onCodeInput(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the text to that receiver's onCodeInput.
     */
    override fun invoke(p0: String) {
        (receiver as AccountViewModel).onCodeInput(p0)
    }
}
