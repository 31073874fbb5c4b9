/*
 * Shows a full-screen dialog where the user draws a signature, keeping the activity in landscape
 * while the dialog is composed. A single remembered pad state is shared by the toolbar and the
 * pad. The pad draws into that state, "清除重写" resets it, and "确认" converts it to a data URI that is
 * passed to onDone. If the conversion returns null, a toast is shown instead. Both the cancel text
 * and a dialog dismiss request call onCancel.
 */
package com.pritarel.app.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 签名板全屏书写（横屏）。 */
@Composable
fun SignatureFullscreenDialog(
    title: String,
    onDone: (dataUri: String) -> Unit,
    onCancel: () -> Unit,
) {
    val state = rememberSignaturePadState()
    val context = LocalContext.current
    // The safe cast yields null when the composition context is not an Activity, and then both
    // orientation changes are skipped.
    val activity = context as? Activity

    // 进入时锁定横屏，退出时恢复为跟随系统。
    DisposableEffect(Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // UNSPECIFIED is set on dispose regardless of which orientation was requested before the
        // dialog opened.
        onDispose { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }

    // Turning off the platform default width lets the content span the whole window. A tap outside
    // does not dismiss, but a back press still reaches onCancel.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // systemBarsPadding keeps the toolbar and the pad clear of the status and navigation bars.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(Pal.paper)
                .systemBarsPadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Pal.white)
                    .padding(horizontal = 28.rpx, vertical = 22.rpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("取消", color = Pal.ink65, fontSize = 26.rpxText,
                    modifier = Modifier.clickable { onCancel() }.padding(end = 24.rpx))
                // weight(1f) takes the leftover row width, which pushes the clear and confirm
                // actions to the right edge.
                Text(title, color = Pal.ink, fontSize = 30.rpxText, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                Text("清除重写", color = Pal.ink45, fontSize = 26.rpxText,
                    modifier = Modifier.clickable { state.clear() }.padding(horizontal = 24.rpx))
                // Only the colour reflects emptiness. The click stays active, and the null check
                // below is what stops an empty submission.
                Text("确认", color = if (state.isEmpty()) Pal.ink30 else Pal.teal, fontSize = 28.rpxText,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        val uri = state.toDataUri()
                        // A null URI keeps the dialog open with a toast. The dialog closes only
                        // when the caller stops composing it after onDone.
                        if (uri == null) AppEvents.toast("请先手写签名") else onDone(uri)
                    })
            }
            Text("请用手指在框内正楷书写签名，写完点右上角「确认」。",
                color = Pal.ink45, fontSize = 22.rpxText,
                modifier = Modifier.padding(start = 28.rpx, top = 10.rpx, bottom = 10.rpx))
            // weight(1f) gives the pad all the height left after the toolbar, the hint and the
            // bottom spacer.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(start = 20.rpx, end = 20.rpx, bottom = 20.rpx),
                contentAlignment = Alignment.TopStart,
            ) {
                // Clipping before the background makes both the white fill and any strokes drawn
                // by the pad follow the rounded corners.
                Box(
                    Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(28.rpx))
                        .background(Pal.white)
                        .border(2.rpx, Pal.ink14, RoundedCornerShape(28.rpx)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    SignaturePad(state, Modifier.fillMaxSize())
                }
            }
            Spacer(Modifier.height(12.rpx))
        }
    }
}
