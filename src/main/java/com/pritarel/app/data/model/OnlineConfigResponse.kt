/*
 * Holds a decoded online config reply with a default store id, QR token, package lists and channel
 * options.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode to null, an empty string or
 * empty lists.
 */
@Serializable
data class OnlineConfigResponse(
    val defaultStoreBId: Long? = null,
    val qrToken: String = "",
    val packages: List<OnlinePackageBinding> = emptyList(),
    val selfPackages: List<OnlineConfigSelfPackage> = emptyList(),
    val channels: List<ChannelOption> = emptyList()
)
