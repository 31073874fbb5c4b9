/*
 * Carries one recognition outcome as a serializable value: the match flag and what it matched by,
 * the package and price, the B store, the raw recognized data and the customer account.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input with missing keys still builds a result, with
 * false, empty strings or nulls in their place.
 */
@Serializable
data class DRecognizeResult(
    val matched: Boolean = false,
    val matchedBy: String = "",
    val onlinePackageId: Long? = null,
    val matchedBindingId: Long? = null,        // 命中的绑定ID
    val packageName: String = "",
    val price: Double? = null,
    val storeBId: Long? = null,                // 识别到的 B 商店ID
    val storeBName: String = "",               // 识别到的 B 商店名称
    val recognized: DRecognizedRaw = DRecognizedRaw(),
    val customerAccount: String = ""
)
