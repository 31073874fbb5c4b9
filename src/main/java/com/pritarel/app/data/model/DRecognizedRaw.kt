/*
 * Serializable record of a store name, package name and optional price.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Fields absent from the input decode to empty strings and a null price.
 */
@Serializable
data class DRecognizedRaw(
    val storeName: String = "",
    val packageName: String = "",
    val price: Double? = null,
)
