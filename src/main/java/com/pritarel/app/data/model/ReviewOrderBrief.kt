/*
 * Holds an order's number, shoot time, package name and two store names as text.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding accepts input missing any field.
 */
@Serializable
data class ReviewOrderBrief(
    val orderNo: String = "",
    val shootTime: String = "",
    val packageName: String = "",
    val storeAName: String = "",
    val storeBName: String = "",
)
