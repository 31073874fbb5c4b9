/*
 * A serializable announcement whose fields fall back to defaults when they are missing from the
 * JSON.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementItem(
    val id: Long = 0,
    val title: String = "",
    val content: String = "",
    val endAt: String = "",
) {
    /**
     * A blank title yields the content alone; title "A" with content "B" gives 【A】B.
     */
    val displayText: String get() = if (title.isBlank()) content else "【$title】$content"
}
