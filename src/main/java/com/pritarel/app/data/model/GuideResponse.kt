/*
 * Top-level guide payload: a title and a list of GuideItem entries, each holding its own
 * GuideMedia.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GuideResponse(
    val title: String = "",
    val items: List<GuideItem> = emptyList()
)
