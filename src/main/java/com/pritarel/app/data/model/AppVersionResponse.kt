/*
 * Decoded app version details; missing JSON keys fall back to empty strings and force set to
 * false.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionResponse(
    val version: String = "",
    val changelog: String = "",
    val downloadUrl: String = "",
    val force: Boolean = false,
    val publishedAt: String = ""
)
