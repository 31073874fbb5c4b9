package com.pritarel.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 释放源 bitmap 与旋转中间产物。 */
private class BitmapRecycler(
    private val request: CropRequest,
    private val rotated: SnapshotStateList<Bitmap>,
) : DisposableEffectResult {

    override fun dispose() {
        if (!request.bitmap.isRecycled) request.bitmap.recycle()
        // Rotated copies are freed too, skipping the source bitmap if it also sits in the list.
        rotated.forEach { bmp ->
            if (!bmp.isRecycled && bmp !== request.bitmap) bmp.recycle()
        }
    }
}
