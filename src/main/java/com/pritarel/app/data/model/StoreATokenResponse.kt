package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 妆造店二维码 token（供 /api/d/store-qr/{token}） */
@Serializable
data class StoreATokenResponse(val token: String = "")
