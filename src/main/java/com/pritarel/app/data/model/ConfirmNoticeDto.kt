/*
 * Holds one notice entry decoded by kotlinx.serialization, as carried in
 * ConfirmNoticeListResponse's list.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON keys that are absent decode as empty values.
 */
@Serializable
data class ConfirmNoticeDto(
    val step: String = "",
    val version: String = "",
    val title: String = "",
    val subtitle: String = "",
    val paragraphs: List<String> = emptyList(),
    val ackLabel: String = "",
    val satisfyLabel: String = ""
)
