/*
 * Holds one store's link to a package and package item, with amount, flags and locations; defaults
 * fill any fields absent from decoded data.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Package ids default to null but storeBId defaults to 0L, so a missing package can be told apart
 * from a real one.
 */
@Serializable
data class SelfStoreBinding(
    val storeBId: Long = 0L,
    val storeBName: String = "",
    val packageId: Long? = null,
    val packageItemId: Long? = null,
    val packageName: String = "",
    val packageItemName: String = "",
    val isDefault: Boolean = false,
    val usable: Boolean = false,
    val amount: Double = 0.0,
    val includes: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int? = null,
    val selectLocation: PackageLocationDto? = null
)
