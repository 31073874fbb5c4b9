/*
 * Holds one online package record for kotlinx.serialization, with its price, bound channels, store
 * and package references, locations and location limit.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields absent from input decode to zero, empty or null; the
 * three nullable package ids stay null instead of zero.
 */
@Serializable
data class DOnlinePackage(
    val id: Long = 0,
    val channel: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val channels: List<OnlineChannelBinding> = emptyList(),
    val targetType: String = "",
    val serviceType: String = "",
    val storeBId: Long = 0,
    val storeBName: String = "",
    val packageId: Long? = null,
    val packageItemId: Long? = null,
    val storeAPackageId: Long? = null,
    val packageName: String = "",
    val packageCover: String = "",
    val amount: Double = 0.0,
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int = 0
)
