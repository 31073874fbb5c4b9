package com.pritarel.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/** 重置裁剪：恢复到默认缩放与居中位置。 */
private class ResetCropAction(
    private val minScale: Float,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Minimum zoom with zero offset centers the content; both apply at once without animation.
        scale.floatValue = minScale
        offset.value = Offset.Zero
    }
}
