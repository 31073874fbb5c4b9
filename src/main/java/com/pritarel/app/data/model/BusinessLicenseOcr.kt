package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 营业执照结构化数据 */
@Serializable
data class BusinessLicenseOcr(
    val name: String = "",
    val legalPerson: String = "",
    val creditCode: String = "",
    val validPeriod: String = "",
    val address: String = "",
    val businessScope: String = ""
)
