/*
 * Collects handwritten strokes in Compose and turns them into a PNG data URI. SignaturePad writes
 * the canvas size and a density-scaled pen width into the shared SignaturePadState, starts a new
 * point list on each drag start, and appends pointer positions while dragging. The Canvas redraws
 * from that same state. toDataUri reads the same strokes, size and pen width, so it returns null
 * until the pad has been laid out and holds at least one stroke.
 */
package com.pritarel.app.ui.components

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.pritarel.app.ui.theme.Pal
import java.io.ByteArrayOutputStream

/** 手写签名状态：笔画点列与画板尺寸；可导出透明底 PNG 的 data URI。 */
class SignaturePadState {
    /**
     * The outer list holds one stroke per drag. Each inner list is also snapshot state, so
     * appending a point recomposes the Canvas without replacing the stroke.
     */
    internal val strokes = mutableStateListOf<SnapshotStateList<Offset>>()
    /**
     * Stays Zero until onSizeChanged runs. toDataUri uses it as the bitmap dimensions.
     */
    internal var size = IntSize.Zero
    /**
     * The 6 px default is overwritten with 3 dp in pixels when the pointer input block starts, for
     * example 9 px at density 3.
     */
    internal var penPx = 6f

    fun isEmpty(): Boolean = strokes.isEmpty()

    fun clear() = strokes.clear()

    /** 空白时返回 null。 */
    fun toDataUri(): String? {
        // A zero or negative size means the pad was never laid out, and Bitmap.createBitmap
        // rejects such dimensions.
        if (strokes.isEmpty() || size.width <= 0 || size.height <= 0) return null
        // A new ARGB_8888 bitmap starts fully transparent, so only the inked strokes are opaque in
        // the exported PNG.
        val bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            // Width, colour, round cap and round join match the on-screen Stroke, so the export
            // looks like what was drawn.
            color = Pal.ink.toArgb(); strokeWidth = penPx; style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; isAntiAlias = true
        }
        val canvas = android.graphics.Canvas(bmp)
        strokes.forEach { s -> canvas.drawPath(s.toPath(), paint) }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The encoded bytes already sit in out, so the bitmap memory is freed before the Base64
        // step.
        bmp.recycle()
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

// A one-point stroke gets a tiny segment so a tap still leaves a dot.
private fun List<Offset>.toPath() = Path().also { p ->
    forEachIndexed { i, o -> if (i == 0) p.moveTo(o.x, o.y) else p.lineTo(o.x, o.y) }
    // For example, a single point at (10, 20) becomes a segment to (10.5, 20), and the round cap
    // draws it as a dot about one pen width across.
    if (size == 1) p.lineTo(this[0].x + 0.5f, this[0].y)
}

/**
 * The state is kept per composition position, so strokes survive recomposition but are lost when
 * the caller leaves composition.
 */
@Composable
fun rememberSignaturePadState(): SignaturePadState = remember { SignaturePadState() }

/** 手写签名板：拖动书写，每次按下开始新笔画。 */
@Composable
fun SignaturePad(state: SignaturePadState, modifier: Modifier) {
    // onSizeChanged keeps state.size current for toDataUri. pointerInput is keyed on state, so
    // passing a different state restarts gesture detection.
    Canvas(
        modifier
            .onSizeChanged { state.size = it }
            .pointerInput(state) {
                // density here comes from the pointer input scope, so the pen width tracks the
                // device's pixel density.
                state.penPx = 3f * density
                // Each drag start appends a new stroke seeded with its start position, so every
                // stroke has at least one point. Later moves always extend the last stroke.
                detectDragGestures(onDragStart = { state.strokes.add(mutableStateListOf(it)) }) { change, _ ->
                    change.consume()
                    // lastOrNull covers clear() running mid-drag. The stroke list is then empty,
                    // so points from the rest of that drag are dropped.
                    state.strokes.lastOrNull()?.add(change.position)
                }
            },
    ) {
        // Uses the same width and round cap and join as toDataUri's Paint, so the screen and the
        // export agree.
        val pen = Stroke(width = state.penPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
        state.strokes.forEach { s ->
            drawPath(s.toPath().asComposePath(), Pal.ink, style = pen)
        }
    }
}
