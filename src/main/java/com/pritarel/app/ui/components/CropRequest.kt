package com.pritarel.app.ui.components

import android.graphics.Bitmap

/** 待裁剪的图片请求 */
data class CropRequest(
    val bitmap: Bitmap,
    val ratio: Float?,
    val maxSize: Int,
    val title: String,
    val onResult: (String) -> Unit,
)
