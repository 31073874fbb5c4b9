/*
 * Serializable to-do entry whose fields all default to empty or zero, so decoding succeeds when
 * any field is absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TodoItem(
    val key: String = "",
    val type: String = "",
    val refId: Long = 0,
    val title: String = "",
    val content: String = "",
    val orderNo: String = "",
    val customerName: String = "",
    val createdAt: String = "",
    val actionLabel: String = ""
)
