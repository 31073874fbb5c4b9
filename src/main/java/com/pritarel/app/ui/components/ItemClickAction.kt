package com.pritarel.app.ui.components

import com.pritarel.app.data.model.NotificationItem

/**
 * Fixes the notification at construction, so each row reports its own item.
 */
private class ItemClickAction(
    private val onItemClick: (NotificationItem) -> Unit,
    private val n: NotificationItem,
) : () -> Unit {
    override fun invoke() {
        onItemClick.invoke(n)
    }
}
