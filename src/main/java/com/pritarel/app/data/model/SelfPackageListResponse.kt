/*
 * Serializable response pairing SelfPackageItem entries with ChannelOption service types; both
 * lists default to empty when absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SelfPackageListResponse(
    val list: List<SelfPackageItem> = emptyList(),
    val serviceTypes: List<ChannelOption> = emptyList()
)
