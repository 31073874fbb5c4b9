package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 各职业人数 */
@Serializable
data class StoreAProfessionCounts(val photographer: Int = 0, val makeup: Int = 0)
