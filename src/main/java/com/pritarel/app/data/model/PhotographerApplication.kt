package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when the payload omits any of these fields.
 */
@Serializable
data class PhotographerApplication(
  val id: Long = 0,
  val storeBId: Long? = null,
  val storeBName: String = "",
  val storeType: String = "B",
  val storeAId: Long? = null,
  val storeName: String = "",
  val status: String = "pending",
  val createdAt: String = "",
  val reviewedAt: String = "",
  val cooldownDays: Int = 0,
) {
  // Falls back to the B-store name when the store name is blank.
  val displayName: String
    get() = storeName.ifBlank { storeBName }
}
