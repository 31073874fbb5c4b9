package com.pritarel.app.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.math.max

/** 裁剪手势处理：捏合缩放 + 拖动平移（限制内容必须覆盖裁剪框可保证输出居中撑满）。 */
private class CropGestureHandler(
    private val minScale: Float,
    private val baseW: Float,
    private val baseH: Float,
    private val frameW: Ref.FloatRef,
    private val frameH: Ref.FloatRef,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val newScale = (scale.floatValue * zoom).coerceIn(minScale, 5f)
            scale.floatValue = newScale
            offset.value += pan
            // Offset may reach half the scaled content's overflow past the frame, so the frame
            // stays covered; base 400 at scale 1.5 in a 300 frame gives ±150, and no overflow
            // gives 0.
            val maxX = max(0f, (baseW * newScale - frameW.element) / 2f)
            val maxY = max(0f, (baseH * newScale - frameH.element) / 2f)
            val o = offset.value
            offset.value = Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
        }
    }
}
