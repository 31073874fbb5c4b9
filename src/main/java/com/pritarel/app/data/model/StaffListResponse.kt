package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 员工列表 */
@Serializable
data class StaffListResponse(val list: List<StaffItem> = emptyList())
