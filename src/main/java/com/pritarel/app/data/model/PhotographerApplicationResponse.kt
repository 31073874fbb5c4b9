/*
 * Serializable wrapper whose application stays null when the decoded payload omits it.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotographerApplicationResponse(
    val application: PhotographerApplication? = null
)
