/*
 * Plain holder of Compose mutable states for the store edit form, the picked map location and the
 * saving and loading flags. It has no methods, so the screen reads and writes these fields
 * directly.
 */
package com.pritarel.app.ui.store

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/**
 * 编辑店铺页的表单。按栈条目 uid 取 VM：推入地图选点页时编辑页离开组合，
 * 已填内容与选点结果留在这里，返回后原样显示，也不再从服务端回填。
 */
class BStoreEditViewModel : ViewModel() {
    val name = mutableStateOf("")
    val contactName = mutableStateOf("")
    val phone = mutableStateOf("")
    val address = mutableStateOf("")
    val intro = mutableStateOf("")
    val serviceWechat = mutableStateOf("")
    // 地图选点得到的地点（坐标 + 名称），保存时回写
    val locName = mutableStateOf("")
    /**
     * lat and lng stay null until a point is picked or filled in.
     */
    val lat = mutableStateOf<Double?>(null)
    val lng = mutableStateOf<Double?>(null)
    val saving = mutableStateOf(false)
    /**
     * Starts true, so the form begins in the loading state.
     */
    val loading = mutableStateOf(true)
}
