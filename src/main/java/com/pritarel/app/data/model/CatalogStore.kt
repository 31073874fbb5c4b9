/*
 * Holds one store's catalog record as a kotlinx-serializable value whose defaults fill in absent
 * fields, and chooses which image serves as its logo.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogStore(
    val id: Long = 0,
    val name: String = "",
    val logo: String = "",
    val address: String = "",
    val intro: String = "",
    val phone: String = "",
    val contactName: String = "",
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val cooperated: Boolean = false,
    val contactPhone: String = "",
    val avatar: String = ""
) {
    /**
     * Uses avatar when logo is blank or whitespace, so " " with avatar "a.png" gives "a.png";
     * having no backing field, it is never serialized.
     */
    val displayLogo: String get() = logo.ifBlank { avatar }
}
