/*
 * Server option lists decode here; a missing list, id or name falls back to an empty value.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 妆造店选项列表 */
@Serializable
data class StoreAOptionListResponse(val list: List<StoreAOption> = emptyList())

@Serializable
data class StoreAOption(val id: Long = 0, val name: String = "")
