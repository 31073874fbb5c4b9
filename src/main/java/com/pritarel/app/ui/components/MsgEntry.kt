/*
 * Holds one notification entry under a key and refId, with its latest item and grouped items.
 */
package com.pritarel.app.ui.components

import com.pritarel.app.data.model.NotificationItem

/**
 * 站内消息折叠后的展示单元：group 多于一条时为一组。
 */
data class MsgEntry(
    val key: String,
    val refId: Long,
    val latest: NotificationItem,
    val group: List<NotificationItem>,
) {
    val isGroup: Boolean get() = group.size > 1
    /**
     * True if any grouped item has read equal to 0; an empty group gives false.
     */
    val hasUnread: Boolean get() = group.any { it.read == 0 }
}
