package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 妆造店资料 */
@Serializable
data class StoreAProfileResponse(val profile: StoreAProfile? = null)
