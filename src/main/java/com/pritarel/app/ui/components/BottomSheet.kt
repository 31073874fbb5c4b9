/*
 * Draws a modal sheet anchored to the bottom of a full-screen dialog. It has a dimmed backdrop, a
 * title row with a close mark, a scrollable body and an optional footer. SheetFooter supplies a
 * matching cancel and confirm pair. Back press, a tap on the backdrop and the close mark all call
 * onClose.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 底部弹层：标题 + 关闭，内容可滚动，footer 固定在底部；点遮罩关闭。 */
@Composable
fun BottomSheet(
    title: String,
    onClose: () -> Unit,
    footer: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Without turning off the platform default width, the dialog would not span the screen edge to
    // edge.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The backdrop fills the screen and aligns the sheet to the bottom.
        Box(
            Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                Modifier.fillMaxWidth()
                    .background(Pal.white, RoundedCornerShape(topStart = 24.rpx(), topEnd = 24.rpx()))
                    .clickable(enabled = false, onClick = {})
                    .navigationBarsPadding(),
            ) {
                // The title takes the remaining width, so the close mark stays at the right end.
                Row(Modifier.fillMaxWidth().padding(horizontal = 36.rpx(), vertical = 28.rpx()), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = Pal.ink, fontSize = 32.rpxText(), fontWeight = FontWeight.SemiBold,
                        fontFamily = serifFamily, modifier = Modifier.weight(1f))
                    Text("×", color = Pal.ink45, fontSize = 40.rpxText(), modifier = Modifier.clickable(onClick = onClose).padding(start = 24.rpx()))
                }
                Hairline()
                // weight with fill = false lets the body shrink to its content but never grow past
                // the space left. A long body therefore scrolls while the footer stays visible.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
                // Placed after the scroll area, so it never scrolls away.
                footer()
            }
        }
    }
}

/** 弹层底部按钮条：取消 | 确认。 */
@Composable
fun SheetFooter(
    cancelText: String,
    confirmText: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 36.rpx(), vertical = 20.rpx()),
        horizontalArrangement = Arrangement.spacedBy(20.rpx()),
    ) {
        // Both buttons get weight 1f and split the row evenly; enabled only affects confirm.
        OutlineButton(cancelText, Modifier.weight(1f), onCancel)
        PrimaryButton(confirmText, Modifier.weight(1f), enabled, onConfirm)
    }
}
