package com.pritarel.app.ui.account

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to AccountViewModel.onCodeInput. */
internal class AccountScreenOnCodeInput7_1_1(p0: Any?) :
    FunctionReferenceImpl(1, p0, AccountViewModel::class.java, "onCodeInput", "onCodeInput(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the text to onCodeInput on the bound receiver. A receiver that is not an
     * AccountViewModel fails the cast.
     */
    override fun invoke(p0: String) {
        (receiver as AccountViewModel).onCodeInput(p0)
    }
}
