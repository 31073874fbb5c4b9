/*
 * Shows a picked image in a full-screen dialog behind a fixed crop frame, lets the user pan,
 * pinch-zoom and rotate it, and on confirm maps the frame back to bitmap pixels for cropping.
 * ImageCropOverlay wraps CropContent in a dialog. CropContent holds the current bitmap, scale and
 * offset as Compose state, and derives every layout size from the container and bitmap dimensions
 * on each recomposition. PickImageField launches the camera or gallery, decodes the chosen image
 * and hands a CropRequest to its onPick callback. The crop output flows back through the request's
 * onResult.
 */
package com.pritarel.app.ui.components

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImagePicking
import kotlin.math.roundToInt

/**
 * 通用图片裁剪浮层 —— 把拍摄/相册选到的图片呈现在可平移/缩放的取景框背后，
 * 确定时把屏幕上的裁剪矩形映射回原位图坐标，再按 maxSize 输出 DataUri。
 */

/** 裁剪浮层 —— 顶栏[取消][标题][确定]，底部提示，全屏覆盖。 */
@Composable
fun ImageCropOverlay(request: CropRequest, onDismiss: () -> Unit) {
    // Outside taps do not dismiss, so only the dialog's dismiss request or the buttons close it.
    // Turning off the platform default width lets the content fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        CropContent(request, onDismiss)
    }
}

/**
 * Layout works in container pixels. The image is first sized to cover the container (dispW x
 * dispH), then scaled about its centre and translated by gestures, while the crop frame stays a
 * fixed centred rectangle. For example, take a 1080x2000 px container and a 4000x3000 bitmap with
 * no ratio. fitScale 0.667 gives 2667x2000, the frame is 929x697 at (75.6, 651.7), and minScale
 * 0.348 shrinks the image to exactly 929x697, so confirming at once crops the whole bitmap.
 */
@Composable
private fun CropContent(request: CropRequest, onDismiss: () -> Unit) {
    // Starts as the requested bitmap and is replaced by each rotated copy, so every size derived
    // below follows the rotation.
    val currentBitmap = remember { mutableStateOf(request.bitmap) }
    // Every bitmap made by rotation is collected here so it can be recycled when the cropper
    // leaves composition.
    val rotatedBitmaps = remember { mutableStateListOf<Bitmap>() }
    val displayBitmap = currentBitmap.value
    // Keyed on the bitmap, so the ImageBitmap wrapper is rebuilt only after a rotation and not on
    // every gesture-driven recomposition.
    val imageBitmap = remember(displayBitmap) { currentBitmap.value.asImageBitmap() }
    DisposableEffect(Unit) {
        // The identity check keeps the caller's original bitmap alive, and runCatching swallows
        // any failure from recycling.
        onDispose { rotatedBitmaps.forEach { if (it !== request.bitmap) runCatching { it.recycle() } } }
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        val density = LocalDensity.current
        val containerWPx = with(density) { maxWidth.toPx() }
        val containerHPx = with(density) { maxHeight.toPx() }
        // 为顶栏与底部提示预留的高度
        val reservedTopBottomPx = with(density) { 180.dp.toPx() }
        val bmpW = currentBitmap.value.width.toFloat()
        val bmpH = currentBitmap.value.height.toFloat()
        // 铺满容器的显示尺寸（用于把屏幕边界反算回图像像素）
        val fitScale = maxOf(containerWPx / bmpW, containerHPx / bmpH)
        // fitScale takes the larger of the two ratios, so at scale 1 the image covers the
        // container on both axes and overflows on one of them.
        val dispW = bmpW * fitScale
        val dispH = bmpH * fitScale

        // 取景框：无比例 = 按原图比例；有比例 = 固定比例框
        val availH = containerHPx - reservedTopBottomPx
        var cropW = containerWPx * 0.86f
        // ratio is width over height, so a ratio of 1.5 with a 929 px wide frame gives a frame 619
        // px high. Without a ratio, the frame takes the bitmap's own proportions.
        var cropH = if (request.ratio != null) cropW / request.ratio!! else cropW * bmpH / bmpW
        // If the frame would exceed 90% of the usable height, the height is capped and the width
        // recomputed from the same proportion, so the frame keeps its shape.
        if (cropH > availH * 0.9f) {
            cropH = availH * 0.9f
            cropW = if (request.ratio != null) cropH * request.ratio!! else cropH * bmpW / bmpH
        }
        // The frame is centred in the whole container, which matches the image's centre before any
        // panning.
        val cropX = (containerWPx - cropW) / 2f
        val cropY = (containerHPx - cropH) / 2f

        // 最小缩放 = 刚好填满裁剪框（保证不露白底）
        val minScale = maxOf(cropW / dispW, cropH / dispH).coerceIn(0.15f, 1f)

        // scale multiplies the cover size. minScale is frame size over cover size, held between
        // 0.15 and 1, and is the smallest scale that still fills the frame. In the example above
        // both quotients are 0.348.
        val scale = remember { mutableFloatStateOf(1f) }
        val offset = remember { mutableStateOf(Offset.Zero) }

        // 拖动 + 缩放手势 —— 以尺寸为键：旋转后按新尺寸重挂，内部读 state 最新值（闭包读 .floatValue/.value 取最新）。
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .requiredSize(with(density) { dispW.toDp() }, with(density) { dispH.toDp() })
                .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue; translationX = offset.value.x; translationY = offset.value.y }
                .pointerInput(dispW, dispH, cropW, cropH) {
                    // Zoom is applied multiplicatively and held between minScale and 5x. The offset is
                    // clamped to half of how far the scaled image overflows the frame. At scale
                    // 0.5 in the example the image is 1333 px wide, so horizontal pan is limited
                    // to ±202 px. At minScale the limit is 0, so the image cannot pan.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val newScale = (scale.floatValue * zoom).coerceIn(minScale, 5f)
                        scale.floatValue = newScale
                        // 平移范围：保证取景框始终落在图片内
                        val maxX = ((dispW * newScale - cropW) / 2f).coerceAtLeast(0f)
                        val maxY = ((dispH * newScale - cropH) / 2f).coerceAtLeast(0f)
                        // Clamping uses the new scale, so zooming out pulls an offset that is now
                        // too large back within the limits.
                        offset.value = Offset(
                            (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                            (offset.value.y + pan.y).coerceIn(-maxY, maxY)
                        )
                    }
                }
        )

        // 半透明遮罩挖框 + 白色取景边（视觉辅助；真正的命中/坐标换算基于 cropX/cropY/cropW/cropH）
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The four rectangles shade the strips above, below, left and right of the frame,
            // leaving the frame area itself unshaded.
            val shade = Color(0xB3000000)
            drawRect(color = shade, topLeft = Offset(0f, 0f), size = Size(size.width, cropY))
            drawRect(color = shade, topLeft = Offset(0f, cropY + cropH), size = Size(size.width, size.height - cropY - cropH))
            drawRect(color = shade, topLeft = Offset(0f, cropY), size = Size(cropX, cropH))
            drawRect(color = shade, topLeft = Offset(cropX + cropW, cropY), size = Size(size.width - cropX - cropW, cropH))
            drawRect(Color.White, Offset(cropX, cropY), Size(cropW, cropH), style = Stroke(with(density) { 2.dp.toPx() }))
        }

        // 顶栏：取消 / 标题 / 确定
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(horizontal = rpx(24), vertical = rpx(24)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel closes the dialog without calling the request's result callback.
            Text("取消", color = Color.White, fontSize = rpxText(28), modifier = Modifier.clickable { onDismiss() })
            Spacer(Modifier.weight(1f))
            Text(request.title, color = Color.White, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("确定", color = Color.White, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable {
                // 屏幕裁剪矩形 → 原位图坐标：
                //  屏幕 ax(相对中心) = dispW * scale * (bx/bmpW - 0.5) + translation.x
                //  反解：bx = (ax - translation.x) / scale_adj，其中 scale_adj = scale*dispW/bmpW
                val s = fitScale * scale.floatValue
                // graphicsLayer scales about the centre, so the scaled image's left edge sits at
                // half the leftover width. Adding the pan offset then gives the image's on-screen
                // origin.
                val baseAx = (containerWPx - dispW * scale.floatValue) / 2f
                val baseAy = (containerHPx - dispH * scale.floatValue) / 2f
                val ax = baseAx + offset.value.x
                val ay = baseAy + offset.value.y
                // s converts bitmap pixels to screen pixels, so dividing the frame's distance from
                // the image origin by s gives bitmap coordinates. In the example s is 0.232 and ax
                // equals cropX, so the rect becomes 0,0 to 4000,3000.
                val rectX = ((cropX - ax) / s).roundToInt()
                val rectY = ((cropY - ay) / s).roundToInt()
                val rectW = (cropW / s).roundToInt()
                val rectH = (cropH / s).roundToInt()
                val srcRect = Rect(rectX, rectY, rectX + rectW, rectY + rectH)
                // The crop reads the current bitmap, so after rotations the rect is in the rotated
                // bitmap's coordinates. The output goes to the request before the toast and the
                // dismissal.
                request.onResult(ImagePicking.cropToDataUri(currentBitmap.value, srcRect, request.maxSize))
                AppEvents.toast("已裁剪")
                onDismiss()
            })
        }

        // 初始：缩放到填满裁剪框且居中
        LaunchedEffect(currentBitmap.value) { scale.floatValue = minScale; offset.value = Offset.Zero }

        // 底部：提示 + 适应屏幕 + 旋转
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = rpx(60)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("拖动移动 · 双指缩放", color = Color(0xB3FFFFFF), fontSize = rpxText(24))
            Spacer(Modifier.width(rpx(28)))
            // Restores the same state the initial effect sets: minScale, centred.
            Text(
                "适应屏幕",
                color = Color.White,
                fontSize = rpxText(24),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(rpx(999)))
                    .background(Color(0x33FFFFFF))
                    .clickable { scale.floatValue = minScale; offset.value = Offset.Zero }
                    .padding(horizontal = rpx(24), vertical = rpx(12))
            )
            Spacer(Modifier.width(rpx(20)))
            Text(
                text = "\u21BB \u65CB\u8F6C",
                color = Color.White,
                fontSize = rpxText(24),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(rpx(999)))
                    .background(Color(0x33FFFFFF))
                    .clickable {
                        // Each tap rotates 90 degrees into a new filtered bitmap with width and
                        // height swapped. Storing it in currentBitmap triggers recomposition, and
                        // the launched effect keyed on that bitmap resets scale and offset.
                        val matrix = Matrix().apply { postRotate(90f) }
                        val newBmp = Bitmap.createBitmap(currentBitmap.value, 0, 0, currentBitmap.value.width, currentBitmap.value.height, matrix, true)
                        rotatedBitmaps.add(newBmp)
                        currentBitmap.value = newBmp
                    }
                    .padding(horizontal = rpx(24), vertical = rpx(12))
            )
        }
    }
}

// ==================== 上传控件 ====================

/**
 * 通用图片上传字段（单图）—— 标签 + 缩略预览 + 点按弹 拍摄/相册 → 先裁剪再提交。
 *
 *  @param ratio 裁剪比例（宽/高）；null=自由裁剪。传给裁剪浮层的比例
 *  @param maxSize 裁剪后输出的最长边
 */
@Composable
fun PickImageField(
    label: String,
    value: String,
    ratio: Float?,
    maxSize: Int,
    note: String = "",
    onValueChange: (String) -> Unit,
    onPick: (CropRequest) -> Unit
) {
    // Controls whether the camera/gallery source sheet is shown.
    val showSheet = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The TakePicture contract reports only success or failure, so the URI handed to the camera is
    // kept here for the callback to decode.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        // A false result means no photo was saved, and the field is left unchanged.
        if (!it) return@rememberLauncherForActivityResult
        val uri = pendingUri.value ?: return@rememberLauncherForActivityResult
        // decodeSampled yields null when the image cannot be read. A toast reports this, and the
        // cropper is not opened.
        val b = ImagePicking.decodeSampled(context, uri)
        if (b == null) { AppEvents.toast("图片读取失败，请重试"); return@rememberLauncherForActivityResult }
        // The request carries the field label and onValueChange together with the decoded bitmap,
        // ratio and maxSize.
        onPick(CropRequest(b, ratio, maxSize, label, onValueChange))
    }
    val pickContent = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        // A null URI means the picker closed without a selection.
        if (it == null) return@rememberLauncherForActivityResult
        val b = ImagePicking.decodeSampled(context, it)
        if (b == null) { AppEvents.toast("图片读取失败，请换一张"); return@rememberLauncherForActivityResult }
        onPick(CropRequest(b, ratio, maxSize, label, onValueChange))
    }
    SimpleFormRow(label) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 缩略预览
                if (value.isNotEmpty()) {
                    if (ratio != null) {
                        // The preview keeps the crop ratio at 160 rpx wide and 160/ratio high, so
                        // ratio 2 gives a 160x80 thumbnail. Free crops get a square box with Fit
                        // scaling instead.
                        RemoteImage(value, rpx(160), rpx(160f / ratio), shape = RoundedCornerShape(rpx(12)))
                    } else {
                        // 自由裁剪按原比例适配展示
                        RemoteImage(value, rpx(160), rpx(160), shape = RoundedCornerShape(rpx(12)), contentScale = ContentScale.Fit)
                    }
                    Spacer(Modifier.width(rpx(16)))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(rpx(12)))
                            .border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(12)))
                            .clickable { showSheet.value = true }
                            .padding(horizontal = rpx(20), vertical = rpx(14)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The prompt switches to a re-upload label once a value exists.
                        Text(if (value.isEmpty()) "拍摄 / 相册选择" else "重新上传", fontSize = rpxText(24), color = Pal.ink65)
                    }
                    if (note.isNotEmpty()) { Spacer(Modifier.height(rpx(8))); Text(note, fontSize = rpxText(20), color = Pal.ink30) }
                }
            }
        }
    }

    if (showSheet.value) {
        // Each choice hides the sheet before launching its source. The capture URI is stored in
        // pendingUri before the camera launches so the result callback can find it, and the
        // gallery is filtered to image MIME types.
        UploadSourceSheet(
            title = label,
            onClose = { showSheet.value = false },
            onCamera = {
                showSheet.value = false
                val uri = ImagePicking.createCaptureUri(context, 0L)
                pendingUri.value = uri
                takePicture.launch(uri)
            },
            onGallery = {
                showSheet.value = false
                pickContent.launch("image/*")
            }
        )
    }

}
