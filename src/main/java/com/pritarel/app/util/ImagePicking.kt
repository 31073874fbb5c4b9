/*
 * Turns images from content URIs or camera captures into JPEG data URIs, and writes image bytes
 * into the shared gallery. decodeSampled is the entry point for URIs: it reads the bounds, decodes
 * a downsampled bitmap and rotates it. compressToDataUri passes that bitmap through encode, which
 * wraps compress, lowering quality and then size until the Base64 text fits. cropToDataUri works
 * on a bitmap the caller already holds. createCaptureUri and saveBytesToGallery deal with files
 * rather than bitmaps, and the object keeps no state between calls.
 */
package com.pritarel.app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 图片选择/压缩工具：解码、裁剪、压缩为 data URI，以及拍照 Uri 与写入相册。
 */
object ImagePicking {

    /** 头像目标尺寸 */
    const val AVATAR_MAX_SIZE = 400

    /** 营业执照目标长边 */
    const val LICENSE_MAX_SIZE = 800

    /** 照片 data URI 的默认最大字符数 */
    const val PHOTO_MAX_CHARS = 800000

    /** 单张目标字节上限，超出时逐步降低 JPEG 质量 */
    private const val TARGET_BYTES = 300 * 1024

    /** 解码时的默认粗采样阈值 */
    private const val DECODE_MAX_DIM = 1600

    /** 照片解码时的粗采样阈值 */
    private const val PHOTO_DECODE_MAX_DIM = 1200

    /**
     * 从 content URI 解码位图：先按 inSampleSize 采样解码，再按 orientation 校正旋转。
     * 失败返回 null。
     */
    fun decodeSampled(context: Context, uri: Uri, maxDim: Int = DECODE_MAX_DIM): Bitmap? {
        // The first pass only fills outWidth and outHeight without allocating pixels, so the URI
        // is opened a second time for the real decode because the first stream is already used up.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsStream = runCatching { context.contentResolver.openInputStream(uri) }
            .onFailure { Log.e("ImagePick", "openInputStream#1 failed", it) }.getOrNull() ?: return null
        boundsStream.use { BitmapFactory.decodeStream(it, null, opts) }
        val w = opts.outWidth
        val h = opts.outHeight
        if (w <= 0 || h <= 0) return null

        // The divisor uses the smaller ratio, so neither side drops far below maxDim: 4000x3000
        // with maxDim 1600 gives min(2, 1) = 1, while 4000x3600 gives 2. The decoder itself rounds
        // inSampleSize down to a power of two.
        val sample = maxOf(1, minOf(w / maxDim, h / maxDim).coerceAtLeast(1))
        val stream = runCatching { context.contentResolver.openInputStream(uri) }
            .onFailure { Log.e("ImagePick", "openInputStream#2 failed", it) }.getOrNull() ?: return null
        val bm = stream.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Rotation comes from the content provider's orientation column, not from EXIF, so a URI
        // without that column keeps the orientation it decoded with.
        val rotation = readRotation(context, uri)
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true).also {
                // createBitmap can return the same instance when nothing changes, so the unrotated
                // bitmap is recycled only when a new one was made.
                if (it !== bm) bm.recycle()
            }
        }
        return bm
    }

    private fun readRotation(context: Context, uri: Uri): Int = runCatching {
        // A null cursor, an empty result or any exception all count as 0 degrees.
        context.contentResolver.query(uri, arrayOf("orientation"), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        } ?: 0
    }.getOrDefault(0)

    /**
     * 在已解码的位图上按矩形裁剪后再缩放到目标长边，得到 data URI。
     * @param rect 矩形坐标（像素，与 src 同坐标系）
     * @param maxSize 输出最大边
     */
    fun cropToDataUri(src: Bitmap, rect: Rect, maxSize: Int): String {
        // The rect is clamped into the bitmap so createBitmap never gets an area outside it. On a
        // 1000x800 source, a rect from (-20, 700) to (1100, 900) becomes x 0, y 700, 1000 wide and
        // 100 tall.
        val left = rect.left.coerceIn(0, src.width - 1)
        val top = rect.top.coerceIn(0, src.height - 1)
        val w = rect.width().coerceIn(1, src.width - left)
        val h = rect.height().coerceIn(1, src.height - top)
        val cropped = Bitmap.createBitmap(src, left, top, w, h)
        // The result is only ever shrunk. A 1200x900 crop with maxSize 400 gives a factor of 1/3
        // and an output of 400x300, while a crop already within maxSize keeps its own size.
        val factor = maxSize.toFloat() / maxOf(cropped.width, cropped.height)
        val resized = if (factor < 1f) {
            Bitmap.createScaledBitmap(
                cropped,
                (cropped.width * factor).toInt().coerceAtLeast(1),
                (cropped.height * factor).toInt().coerceAtLeast(1),
                true
            )
        } else cropped
        if (resized !== cropped) cropped.recycle()
        var q = 82
        var bytes = compress(resized, q)
        // Quality steps through 82, 72, 62, 52 and 42 while the JPEG stays above 300 KB. After 42
        // the bytes are used even if they are still over the target.
        while (bytes.size > TARGET_BYTES && q > 50) { q -= 10; bytes = compress(resized, q) }
        val out = Base64.encodeToString(bytes, Base64.NO_WRAP)
        resized.recycle()
        return "data:image/jpeg;base64,$out"
    }

    /**
     * 拍照/相册选图 → data URI（保持长宽比，结果长度不超过 maxChars）。
     * @return data:image/jpeg;base64,... 或 null 表示失败
     */
    fun compressToDataUri(context: Context, uri: Uri, maxChars: Int = PHOTO_MAX_CHARS): String? {
        // 先按 1200px 阈值粗采样解码
        val bmp = decodeSampled(context, uri, maxDim = PHOTO_DECODE_MAX_DIM) ?: return null
        // Any exception while encoding or scaling yields null, the same result as a failed decode.
        return runCatching {
            // 先降质量，仍超限再缩尺寸（最多 4 次）
            var quality = 82
            var encoded = encode(bmp, quality)
            // Quality goes 82, 67, 52, 37. The length checked is the Base64 text alone, about four
            // thirds of the JPEG size, without the data URI prefix.
            while (encoded.length > maxChars && quality > 40) {
                quality -= 15
                encoded = encode(bmp, quality)
            }
            var b = bmp
            var scaleTries = 0
            // Each pass shrinks both sides to three quarters and re-encodes at quality 82 rather
            // than the lowered quality, so over the four tries a 1200-pixel side becomes 900, 675,
            // 506 and 379.
            while (encoded.length > maxChars && scaleTries < 4) {
                val scaled = Bitmap.createScaledBitmap(
                    b, (b.width * 0.75f).toInt().coerceAtLeast(1),
                    (b.height * 0.75f).toInt().coerceAtLeast(1), true
                )
                if (scaled !== b) b.recycle()
                encoded = encode(scaled, 82)
                scaleTries++
                b = scaled
            }
            // If four reductions are not enough, the call returns null rather than an oversized
            // result.
            if (encoded.length <= maxChars) "data:image/jpeg;base64,$encoded" else null
        }.getOrNull()
    }

    private fun encode(bmp: Bitmap, quality: Int): String =
        Base64.encodeToString(compress(bmp, quality), Base64.NO_WRAP)

    private fun compress(bmp: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /**
     * 生成一个供相机写入的 Uri（filesDir/captured/<orderId>，经 FileProvider 暴露）。
     */
    fun createCaptureUri(context: Context, orderId: Long): Uri {
        // Only the directory is created; the file is left for the camera app to write. The
        // millisecond timestamp keeps repeated captures for one order apart.
        val dir = File(context.filesDir, "captured/$orderId").apply { mkdirs() }
        val name = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val file = File(dir, "IMG_$name.jpg")
        // The authority must match a FileProvider declared as the package name plus .fileprovider,
        // or getUriForFile throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * 把字节流写入系统相册（MediaStore，Pictures/pritarel）。
     * - Android 10+ 使用 RELATIVE_PATH + IS_PENDING 写入，无需 WRITE_EXTERNAL_STORAGE；
     * - Android 9 及以下需要 WRITE_EXTERNAL_STORAGE 权限。
     */
    fun saveBytesToGallery(context: Context, displayName: String, mime: String, bytes: ByteArray): Boolean {
        return runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                // A blank mime falls back to JPEG.
                put(MediaStore.Images.Media.MIME_TYPE, mime.ifBlank { "image/jpeg" })
                // On Q and later, the pending flag hides the entry from other apps until the bytes
                // are written and the flag is cleared further down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/pritarel")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            // A null insert means the provider created no row, so false is returned with nothing
            // written.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            // An entry left without its bytes is removed again, so no empty image stays in the gallery.
            if (runCatching { resolver.openOutputStream(uri)?.use { it.write(bytes) } }.getOrNull() == null) {
                resolver.delete(uri, null, null); return@runCatching false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            true
        }.getOrDefault(false)
    }
}
