/*
 * Compose tests of the shared image picker, the crop overlay, and the signature confirmation
 * sheet. toastsDuring collects AppEvents.toasts only while its block runs, so each check sees just
 * the toasts caused by that action. The gallery test provides an ActivityResultRegistryOwner that
 * answers every launch with a PNG file's URI. PickImageField hands the resulting CropRequest to
 * ImageCropOverlay, and confirming writes a JPEG data URI back into the field. The other tests
 * decode the cropped output to check its size after a rotation and drags, and drive the sheet
 * through its refusals to a signed PNG data URI.
 */
package com.pritarel.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.ConfirmNoticeDto
import com.pritarel.testing.AppRule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedControlsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun toastsDuring(block: () -> Unit): List<String> {
        val seen = mutableListOf<String>()
        // Dispatchers.Unconfined runs the collector on the calling thread until it suspends, so it
        // is subscribed before block runs. The GlobalScope job is not tied to the test, so it is
        // cancelled below.
        val job = GlobalScope.launch(Dispatchers.Unconfined) { AppEvents.toasts.collect { seen += it } }
        block()
        // After cancel, toasts that arrive later are not counted.
        job.cancel()
        return seen
    }

    @Test fun pickedGalleryImageIsCroppedToADataUri() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(ctx.cacheDir, "pick.png")
        // A 400×300 PNG is written to the cache directory and serves as the file the gallery
        // returns.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        // The gallery answers at once with the file's URI.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Whatever the contract or input, the launch answers synchronously with the file's
                // URI, so the picker gets its result inside the click.
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, Uri.fromFile(file))
                }
            }
        }
        var value = ""
        rule.setContent {
            var request by remember { mutableStateOf<CropRequest?>(null) }
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                PickImageField("门店头像", value, 1f, 200, onValueChange = { value = it }, onPick = { request = it })
            }
            // The overlay exists only while a request is pending. Its closing lambda sets request
            // back to null.
            request?.let { ImageCropOverlay(it) { request = null } }
        }
        rule.onNodeWithText("拍摄 / 相册选择").performClick()
        rule.onNodeWithText("相册上传").performClick()
        // Only toasts raised by the confirm click and the work it triggers are collected.
        val toasts = toastsDuring { rule.onNodeWithText("确定").performClick(); rule.waitForIdle() }
        // The prefix "data:image/jpeg;base64," is 23 characters, so a length above 30 proves at
        // least 8 characters of payload follow it.
        assertTrue(value.startsWith("data:image/jpeg;base64,") && value.length > 30)
        assertEquals(listOf("已裁剪"), toasts)
        // Once the field holds a value, it offers 重新上传 instead.
        rule.onNodeWithText("重新上传").assertExists()
    }

    @Test fun afterARotationADragKeepsTheFrameOnTheImage() {
        var out = ""
        rule.setContent { ImageCropOverlay(CropRequest(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), null, 1000, "裁剪") { out = it }) {} }
        // at the smallest zoom the frame is the whole image, so no drag may move it, before or after a rotation
        val drag = { rule.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center, center - Offset(120f, 90f)) } }
        drag()
        rule.onNodeWithText("↻ 旋转").performClick()
        rule.waitForIdle()
        drag()
        rule.onNodeWithText("确定").performClick()
        // substringAfter(",") drops the data URI prefix, leaving only the base64 bytes to decode.
        val bytes = Base64.decode(out.substringAfter(","), Base64.DEFAULT)
        val crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The 400×300 image rotated a quarter turn is 300 wide and 400 high. Getting exactly that
        // size means both drags left the frame on the whole image.
        assertEquals(listOf(300, 400), listOf(crop.width, crop.height))
    }

    @Test fun signingRefusesAnEmptySignatureAndReturnsNameAndDataUri() {
        var signed: Pair<String, String>? = null
        rule.setContent {
            ServiceConfirmSheet(ConfirmNoticeDto(step = "select", paragraphs = listOf("已完成选片")), "李小美", false, {}) { n, s -> signed = n to s }
        }
        // Both declarations are ticked first, so a missing signature is the only reason left for
        // the refusal.
        rule.onNodeWithText("我已完整阅读、知晓上述全部内容").performClick()
        rule.onNodeWithText("我确认对本次服务表示满意，自愿签署本确认书").performClick()
        // Without a signature, 签署并确认 only toasts, and the result lambda is not called.
        assertEquals(listOf("请完成手写签名"), toastsDuring { rule.onNodeWithText("签署并确认").performClick(); rule.waitForIdle() })
        assertNull(signed)

        rule.onNodeWithText("✍ 点击此处进入手写签名").performClick()
        // The signature pad's 确认 on an empty canvas also refuses, with its own toast.
        assertEquals(listOf("请先手写签名"), toastsDuring { rule.onNodeWithText("确认").performClick(); rule.waitForIdle() })
        // The last root is the signature pad's window. The swipe draws one stroke on it.
        rule.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center, center + Offset(200f, 80f)) }
        rule.onNodeWithText("确认").performClick()
        rule.onNodeWithText("签署并确认").performClick()
        rule.runOnIdle {
            // The customer name passes through unchanged, and the signature arrives as a PNG data
            // URI.
            assertEquals("李小美", signed?.first)
            assertTrue(signed!!.second.startsWith("data:image/png;base64,"))
        }
    }
}
