/*
 * Holds one package's data as a kotlinx.serialization class, and every field has a default so
 * decoded input that leaves a field out still yields an object.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * price and storeASettlePrice default to null rather than zero, so a missing value stays distinct
 * from a real zero.
 */
@Serializable
data class PackageDto(
    val id: Long = 0,
    val name: String = "",
    val cover: String = "",
    val includes: String = "",
    val description: String = "",
    val notice: String = "",
    val duration: String = "",
    val price: Double? = null,
    val storeASettlePrice: Double? = null,
    val sales: Int = 0,
    val items: List<PackageItemDto> = emptyList(),
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int = 0,
    val priceText: String = "",
    val priceFromMin: Boolean = false,
    val durationText: String = "",
    val settlePriceText: String = "",
    val settleFromMin: Boolean = false,
)
