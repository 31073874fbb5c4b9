/*
 * Serializable review payload whose defaults let missing JSON keys decode; subRatings stays a
 * free-form JsonObject.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ReviewTargetPayload(
    val targetType: String = "",
    val stars: Int = 0,
    val subRatings: JsonObject? = null,
    val content: String = "",
    val images: List<String> = emptyList()
)
