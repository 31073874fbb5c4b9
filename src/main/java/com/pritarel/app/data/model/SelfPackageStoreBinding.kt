/*
 * Holds one serializable record linking a store to a package and optional package item, with
 * display names and price.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that omits any field; ids
 * and price then stay null.
 */
@Serializable
data class SelfPackageStoreBinding(
    val storeBId: Long = 0,
    val packageId: Long? = null,
    val packageItemId: Long? = null,
    val isDefault: Boolean = false,
    val storeBName: String = "",
    val packageName: String = "",
    val packageItemName: String = "",
    val packageItemPrice: Double? = null
)
