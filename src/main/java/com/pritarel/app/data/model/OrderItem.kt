/*
 * Holds one order list entry decoded with kotlinx.serialization. Every property has a default, so
 * a key missing from the JSON decodes to an empty string, zero, null or an empty list rather than
 * failing. Flag-like fields are Ints, and location, includes and verification evidence stay as raw
 * JsonElement for callers to interpret. The two getters below have no backing fields, so they are
 * not serialized and are recomputed on each read. The store-name getter uses ifBlank, so
 * whitespace-only names also fall through: storeAName "  " with sourceStoreName "X" shows "X".
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 订单列表项。 */
@Serializable
data class OrderItem(
    val id: Long = 0,
    val orderNo: String = "",
    val storeAId: Long? = null,
    val storeAName: String = "",
    val storeBId: Long? = null,
    val storeBName: String = "",
    val followUp: String = "",
    val followUpAt: String = "",
    val packageId: Long? = null,
    val packageItemId: Long? = null,
    val packageName: String = "",
    val storeAPackageId: Long? = null,
    val serviceType: String = "",
    val packageItemName: String = "",
    val packageCover: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerWechat: String = "",
    val customerBackupPhone: String = "",
    val shootTime: String = "",
    val shootAppointedAt: String = "",
    val makeupTime: String = "",
    val aiMismatch: Int = 0,
    val shootLocation: JsonElement? = null,
    val shootLocations: JsonElement? = null,
    val selectLocation: JsonElement? = null,
    val amount: Double = 0.0,
    val storeASettlePrice: Double? = null,
    val photographerSettlePrice: Double? = null,
    val payMethod: String = "",
    val status: String = "",
    val stageText: String = "",
    val photographerId: Long? = null,
    val photographerName: String = "",
    val remark: String = "",
    val paidAt: String = "",
    val expireAt: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val source: String = "",
    val sourceStoreName: String = "",
    val includes: JsonElement? = null,
    val pendingPhotoCount: Int = 0,
    val arrivedAt: String = "",
    val shootingStartedAt: String = "",
    val makeupArtistId: Long? = null,
    val makeupArtistName: String = "",
    val makeupSettlePrice: Double? = null,
    val makeupStartPhoto: String = "",
    val makeupStartedAt: String = "",
    val makeupDoneAt: String = "",
    val makeupDonePhoto: String = "",
    val makeupConfirmed: Int = 0,
    val mutualTransfer: Int = 0,
    val transferredToBId: Long? = null,
    val transferredToBName: String = "",
    val transferFromOrderId: Long? = null,
    val transferFromBId: Long? = null,
    val transferExhausted: Int = 0,
    val transferredChildId: Long? = null,
    val childOrderNo: String = "",
    val fromOrderNo: String = "",
    val includeItems: List<IncludeItem> = emptyList(),
    val verifyStatus: String = "",
    val selectorId: Long? = null,
    val verifyRejectReason: String = "",
    val verifyEvidence: JsonElement? = null,
    val onlineChannel: String = "",
    val onlinePackageName: String = "",
    val onlineOrderNo: String = "",
    val onlinePackageId: Long? = null,
    val onlinePrice: Double? = null,
    val selectCloudUrl: String = "",
    val retouchCloudUrl: String = "",
    val deliveries: OrderDeliveries? = null,
    val albumNegative: Int = 0,
    val albumRetouched: Int = 0,
    val albumCover: String = "",
) {
    /** 展示商家名：无 storeAName 时回退 sourceStoreName，再回退“顾客直单”。 */
    val displayStoreAName: String get() = storeAName.ifBlank { sourceStoreName.ifBlank { "顾客直单" } }

    // An order is transferable only when all three conditions hold. It is not flagged as mutual
    // transfer, where only the exact value 1 blocks it and 0 or 2 do not. It has not been handed
    // to a B store. It is not itself a transferred-in order. Example: mutualTransfer=0,
    // transferredToBId=null, transferFromOrderId=5 gives false.
    val canTransfer: Boolean
        get() = mutualTransfer != 1 && transferredToBId == null && transferFromOrderId == null
}
