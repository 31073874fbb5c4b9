/*
 * Serializable response pairing a boolean flag with a ticket string; both fields have defaults.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRebindTicketResponse(
    val ok: Boolean = false,
    val ticket: String = "",
)
