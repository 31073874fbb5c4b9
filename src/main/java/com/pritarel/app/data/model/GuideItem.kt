/*
 * Holds one guide entry's text and its media list; absent fields fall back to defaults when
 * decoded.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GuideItem(
    val text: String = "",
    val media: List<GuideMedia> = emptyList()
)
