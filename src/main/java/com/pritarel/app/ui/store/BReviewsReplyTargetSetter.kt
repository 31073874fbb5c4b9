package com.pritarel.app.ui.store

import androidx.compose.runtime.MutableState

internal class BReviewsReplyTargetSetter(
    private val id: Long,
    private val replyTarget: MutableState<Long?>,
) : () -> Unit {
    /**
     * Overwrites any earlier reply target with this review's id.
     */
    override fun invoke() {
        replyTarget.value = id
    }
}
