/*
 * Serializable photographer-store link whose role and type codes map to display labels.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 摄影-摄影店关联 */
@Serializable
data class PhotographerStoreLink(
    val id:          Long   = 0,
    val storeType:   String = "B",         // B=摄影店 / A=妆造店
    val storeId:     Long   = 0,
    val storeName:   String = "",
    val role:        String = "parttime",  // parttime兼职 / resident驻店
    val status:      String = "linked"
) {
    /**
     * Any role except resident, even an unknown one, shows as 兼职.
     */
    val roleText: String get() = if (role == "resident") "驻店" else "兼职"
    /**
     * Only A maps to 妆造店; any other code shows 摄影店.
     */
    val typeText: String get() = if (storeType == "A") "妆造店" else "摄影店"
}
