package com.pritarel.app.ui.store

/** 一条合作门店记录，仅保留显示所需列。 */
data class PartnerRow(val storeBId: Long, val name: String, val contact: String, val phone: String)
