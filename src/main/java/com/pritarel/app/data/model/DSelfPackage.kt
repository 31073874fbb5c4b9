/*
 * Describes a package offering, with its price, locations and fulfilment flags, as an immutable
 * value that can be serialized.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key gives zero, empty or false
 * rather than failing.
 */
@Serializable
data class DSelfPackage(
    val id: Long = 0,
    val name: String = "",
    val cover: String = "",
    val price: Double = 0.0,
    val duration: String = "",
    val includes: String = "",
    val description: String = "",
    val serviceType: String = "",
    val serviceTypeText: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int = 0,
    val fulfillPhotographer: Boolean = false,
    val fulfillStoreB: Boolean = false
)
