/*
 * Serializable value holding a store id, optional package ids, a fulfillment type string and
 * optional staff ids.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any absent field, and absent nullable ids
 * stay null.
 */
@Serializable
data class VerifyCurrent(
    val storeBId: Long = 0,
    val onlinePackageId: Long? = null,
    val storeAPackageId: Long? = null,
    val fulfillType: String = "",
    val photographerId: Long? = null,
    val makeupArtistId: Long? = null,
)
