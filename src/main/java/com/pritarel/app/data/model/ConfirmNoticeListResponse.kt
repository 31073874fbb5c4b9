package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Response shape: { "list": [ { step, version, title, ... }, ... ] }
 */
@Serializable
data class ConfirmNoticeListResponse(
    val list: List<ConfirmNoticeDto> = emptyList()
)
