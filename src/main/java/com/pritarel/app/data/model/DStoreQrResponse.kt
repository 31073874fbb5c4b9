/*
 * Holds a serializable response with store info, an optional second store, package and
 * service-type lists, and an open flag.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields decode to an empty store, null, empty lists or
 * false.
 */
@Serializable
data class DStoreQrResponse(
    val store: DStoreInfo = DStoreInfo(),
    val storeB: DStoreInfo? = null,
    val packages: List<DOnlinePackage> = emptyList(),
    val selfPackages: List<DSelfPackage> = emptyList(),
    val serviceTypes: List<ChannelOption> = emptyList(),
    val open: Boolean = false
)
