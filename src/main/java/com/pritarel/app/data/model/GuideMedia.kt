/*
 * Describes one media attachment; when no type is present it decodes as "image".
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GuideMedia(
    val type: String = "image",
    val url: String = ""
)
