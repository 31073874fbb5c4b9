/*
 * Serializable wrapper whose optional request decodes to null when absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationChangeResponse(
    val request: LocationChangeRequest? = null,
)
