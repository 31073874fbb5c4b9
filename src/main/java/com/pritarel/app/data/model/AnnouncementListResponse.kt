/*
 * Wraps decoded announcements; a missing list field in the JSON becomes an empty list.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementListResponse(
    val list: List<AnnouncementItem> = emptyList()
)
