/*
 * Holds a package summary and its locations, encoded and decoded through kotlinx.serialization.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class PackageBrief(
    val id: Long = 0,
    val name: String = "",
    val cover: String = "",
    val includes: String = "",
    val duration: String = "",
    val notice: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
)
