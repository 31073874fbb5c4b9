package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Self-serve package shape.
 *
 * @property id              Self package id.
 * @property name            Display name.
 * @property serviceType     Service category id.
 * @property serviceTypeText Service category text.
 * @property cover           Package cover image.
 * @property price           Price.
 * @property duration        Display duration string.
 * @property includes        Inclusions text.
 * @property description     Description text.
 * @property status          Package status, "on" by default.
 * @property fulfillPhotographer  Whether this package is fulfilled by the photographer.
 * @property fulfillStoreB   Whether this package is fulfilled by Store B.
 * @property defaultFulfill  Default fulfillment target.
 * @property storeBindings   Store B bindings.
 * @property locations       Locations this package is available in.
 * @property locationLimit   Optional limit on location picks.
 * @property makeupDuration  Duration of the makeup session.
 * @property makeupWage      Makeup wage.
 * @property isPreset        Preset flag, 0 by default.
 */
@Serializable
data class SelfPackageItem(
    val id: Long = 0,
    val name: String = "",
    val serviceType: String = "",
    val serviceTypeText: String = "",
    val cover: String = "",
    val price: Double = 0.0,
    val duration: String = "",
    val includes: String = "",
    val description: String = "",
    val status: String = "on",
    val fulfillPhotographer: Boolean = false,
    val fulfillStoreB: Boolean = false,
    val defaultFulfill: String = "",
    val storeBindings: List<SelfPackageStoreBinding> = emptyList(),
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int? = null,
    val makeupDuration: String = "",
    val makeupWage: Double = 0.0,
    val isPreset: Int = 0,
)
