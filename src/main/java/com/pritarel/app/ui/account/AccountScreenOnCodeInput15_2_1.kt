package com.pritarel.app.ui.account

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to AccountViewModel.onCodeInput. */
internal class AccountScreenOnCodeInput15_2_1(p0: Any?) :
    FunctionReferenceImpl(1, p0, AccountViewModel::class.java, "onCodeInput", "onCodeInput(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * Passes the code text to onCodeInput. The cast throws if the bound receiver is not an
     * AccountViewModel.
     */
    override fun invoke(p0: String) {
        (receiver as AccountViewModel).onCodeInput(p0)
    }
}
