package com.pritarel.app.ui.components

import androidx.compose.runtime.MutableState
import com.pritarel.app.data.model.NotificationItem

private class PendingDeleteAction(
    private val onDelete: ((NotificationItem) -> Unit)?,
    private val n: NotificationItem,
    private val pendingDelete: MutableState<NotificationItem?>,
) : () -> Unit {
    override fun invoke() {
        // Without a delete handler nothing is staged; the item is only marked here, never deleted.
        if (onDelete != null) {
            pendingDelete.value = n
        }
    }
}
