package com.pritarel.app.ui.mappicker

/**
 * 地图选点返回值：坐标 + 可读地址/名称。
 */
data class LocationPick(
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
)
