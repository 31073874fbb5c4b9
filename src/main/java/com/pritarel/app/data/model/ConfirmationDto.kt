/*
 * Serializable data record holding one confirmation step's notice version, acknowledgement and
 * satisfaction flags, and signer and signature details.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class ConfirmationDto(
    val id: Long = 0,
    val step: String = "",
    val noticeVersion: String = "",
    val acknowledged: Boolean = false,
    val satisfied: Boolean = false,
    val signerName: String = "",
    val signatureImage: String = "",
    val signedAt: String = ""
)
