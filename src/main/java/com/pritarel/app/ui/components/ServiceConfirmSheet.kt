/*
 * Builds the bottom sheet where a customer signs a service confirmation, plus a read-only card
 * that shows one already signed. ServiceConfirmSheet keeps local state for two checkboxes, the
 * signer name, the signature data URI and the dialog flag, all keyed to notice.step, so a new step
 * starts fresh. The footer checks that state and passes the trimmed name and the signature to
 * onSubmit. The caller owns the submitting flag, which relabels and disables the footer.
 * SignedConfirmationRow is independent of the sheet and only displays the values passed to it.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import coil3.compose.AsyncImage
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.ConfirmNoticeDto
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.ImageLoader

/**
 * 服务确认书签署弹层：
 * 1. 标题 + 副标题 + 说明段落（只读）。
 * 2. 两条必选勾选（已阅读并知晓 / 确认满意自愿签署）。
 * 3. 签署人姓名输入（初始值为 defaultName，可改）。
 * 4. 手写签名，点击后进入全屏签名。
 * 5. 底部按钮：取消 | 签署并确认。
 */
@Composable
fun ServiceConfirmSheet(
    notice: ConfirmNoticeDto,
    defaultName: String,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (signerName: String, signatureImage: String) -> Unit,
) {
    // step is the key of all five remember blocks, so a change of notice.step recomputes every one
    // of them at once.
    val step = notice.step
    // 切换步骤时重置全部交互，避免上一次输入残留
    var acked by remember(step) { mutableStateOf(false) }
    var satisfied by remember(step) { mutableStateOf(false) }
    // defaultName is read only when this state is created, so a new defaultName with the same step
    // leaves what the user typed untouched.
    var name by remember(step) { mutableStateOf(defaultName) }
    // An empty string means no signature yet, and every check in the sheet treats a blank value as
    // no signature.
    var signature by remember(step) { mutableStateOf("") }
    var showSignature by remember(step) { mutableStateOf(false) }

    // A blank title from the notice falls back to the built-in heading.
    val title = notice.title.ifBlank { "服务确认书" }
    // The same onDismiss serves as the sheet's close action and the footer's cancel action, so
    // both leave the entered state as it is.
    BottomSheet(title = title, onClose = onDismiss, footer = {
        SheetFooter(
            cancelText = "取消",
            confirmText = if (submitting) "提交中..." else "签署并确认",
            onCancel = onDismiss,
            onConfirm = {
                val n = name.trim()
                when {
                    // The checks run in this order and only the first failure shows a toast.
                    // onSubmit fires only when both boxes are ticked, the trimmed name is
                    // non-empty and a signature image is present.
                    !acked -> AppEvents.toast("请先阅读并勾选「已知晓」")
                    !satisfied -> AppEvents.toast("请勾选「确认满意」后再签署")
                    // The check runs on the trimmed value, so a name of only spaces is rejected
                    // here, while "  张三 " is sent as "张三".
                    n.isEmpty() -> AppEvents.toast("请填写签署人姓名")
                    signature.isBlank() -> AppEvents.toast("请完成手写签名")
                    else -> onSubmit(n, signature)
                }
            },
            enabled = !submitting,
        )
    }) {
        // 副标题
        if (notice.subtitle.isNotBlank()) {
            // The subtitle row is skipped entirely when the subtitle is blank, so it adds no
            // padding.
            Text(
                notice.subtitle,
                color = Pal.amber,
                fontSize = rpxText(24),
                letterSpacing = rpxText(1f),
                modifier = Modifier.padding(start = rpx(36), top = rpx(24), end = rpx(36), bottom = rpx(8)),
            )
        }
        // 正文段落
        notice.paragraphs.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(horizontal = rpx(36), vertical = rpx(8)), verticalAlignment = Alignment.Top) {
                // The bullet has a fixed width and the paragraph takes the remaining width through
                // weight, so wrapped lines stay indented under the first line.
                Text("·", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(24)))
                Text(p, color = Pal.ink68, fontSize = rpxText(26), lineHeight = rpxText(44f), modifier = Modifier.weight(1f))
            }
        }

        // 说明理由：两条必选勾选
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(36), vertical = rpx(16))
                .background(Pal.ink02, RoundedCornerShape(rpx(16)))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            Column {
                // Each row only flips its own flag. A blank label from the notice is replaced by
                // the default wording.
                CheckRow(
                    checked = acked,
                    text = notice.ackLabel.ifBlank { "我已完整阅读、知晓上述全部内容" },
                    onToggle = { acked = !acked },
                )
                CheckRow(
                    checked = satisfied,
                    text = notice.satisfyLabel.ifBlank { "我确认对本次服务表示满意，自愿签署本确认书" },
                    onToggle = { satisfied = !satisfied },
                )
            }
        }

        // 签署人姓名
        Text("签署人姓名", color = Pal.ink45, fontSize = rpxText(26),
            modifier = Modifier.padding(start = rpx(36), end = rpx(36), top = rpx(8)))
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(36), vertical = rpx(12))
                .background(Pal.paper, RoundedCornerShape(rpx(12)))
                .padding(horizontal = rpx(24), vertical = rpx(20)),
        ) {
            // The Box stacks its children, so this placeholder sits under the text field and shows
            // only while name is exactly empty; a value of spaces hides it.
            if (name.isEmpty()) {
                Text("请填写您的真实姓名", color = Pal.ink30, fontSize = rpxText(28))
            }
            // take(40) keeps the first 40 characters of every edit, so pasting 50 characters
            // leaves only the first 40 in the field.
            BasicTextField(
                value = name,
                onValueChange = { name = it.take(40) },
                textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(28)),
                singleLine = true,
                cursorBrush = SolidColor(Pal.ink),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // 手写签名
        Row(Modifier.fillMaxWidth().padding(start = rpx(36), top = rpx(8), end = rpx(36), bottom = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
            Text("手写签名", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.weight(1f))
            // The clear link appears only when a signature exists. Setting the signature to ""
            // swaps the preview for the empty prompt box below.
            if (signature.isNotBlank()) {
                Text(
                    "清除重写",
                    color = Pal.ink45,
                    fontSize = rpxText(24),
                    modifier = Modifier
                        .clip(RoundedCornerShape(rpx(10)))
                        .clickable { signature = "" }
                        .padding(horizontal = rpx(16), vertical = rpx(6)),
                )
            }
        }
        // The signature holds the data URI returned by the fullscreen dialog. Tapping the preview
        // opens the dialog again, and a new result replaces the old one.
        if (signature.isNotBlank()) {
            // clickable comes after clip and background, so a tap anywhere on the rounded preview
            // opens the dialog.
            AsyncImage(
                model = ImageLoader.modelFor(signature),
                contentDescription = "签名预览",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rpx(160))
                    .padding(start = rpx(36), end = rpx(36), bottom = rpx(24))
                    .clip(RoundedCornerShape(rpx(12)))
                    .background(Pal.white)
                    .clickable { showSignature = true },
            )
        } else {
            // The empty-state prompt has a border and padding instead of a fixed height. A tap
            // opens the same fullscreen dialog as the preview does.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = rpx(36), end = rpx(36), bottom = rpx(24))
                    .clip(RoundedCornerShape(rpx(12)))
                    .border(rpx(1), Pal.ink14, RoundedCornerShape(rpx(12)))
                    .background(Pal.white)
                    .clickable { showSignature = true }
                    .padding(vertical = rpx(40)),
                contentAlignment = Alignment.Center,
            ) {
                Text("✍ 点击此处进入手写签名", color = Pal.teal, fontSize = rpxText(28))
            }
        }

        // This disclosure is static text and appears whatever the notice contains.
        Text(
            "提交后将记录您的签署人姓名、手写签名、确认时间及设备信息，作为双方就本次服务达成一致的凭证。",
            color = Pal.ink35,
            fontSize = rpxText(22),
            lineHeight = rpxText(36f),
            modifier = Modifier.padding(start = rpx(36), end = rpx(36), bottom = rpx(32)),
        )
    }

    // The dialog is composed after the BottomSheet call rather than inside its content. onDone
    // stores the returned URI and closes the dialog, while onCancel only closes it, so an earlier
    // signature is kept.
    if (showSignature) {
        SignatureFullscreenDialog(
            "手写签名",
            onDone = { dataUri -> signature = dataUri; showSignature = false },
            onCancel = { showSignature = false },
        )
    }
}

/**
 * The checkbox holds no state of its own. checked comes from the caller, and a tap anywhere in the
 * row, label included, calls onToggle.
 */
@Composable
private fun CheckRow(checked: Boolean, text: String, onToggle: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = rpx(16)),
        verticalAlignment = Alignment.Top,
    ) {
        // When checked, the box is filled and bordered with the brand color. When unchecked, it is
        // transparent with an ink30 border.
        Box(
            Modifier
                .padding(top = rpx(4))
                .size(rpx(34))
                .clip(RoundedCornerShape(rpx(8)))
                .background(if (checked) Pal.brand else Color.Transparent)
                .border(rpx(1), if (checked) Pal.brand else Pal.ink30, RoundedCornerShape(rpx(8))),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Canvas(Modifier.size(rpx(20))) {
                    // The tick is two round-capped strokes meeting at (0.4w, 0.82h), set as
                    // fractions of the canvas so it scales with its size. On a 20-pixel canvas
                    // each stroke is 3.2 pixels wide.
                    drawLine(Pal.paper, Offset(size.width * 0.1f, size.height * 0.54f),
                        Offset(size.width * 0.4f, size.height * 0.82f),
                        strokeWidth = size.width * 0.16f, cap = StrokeCap.Round)
                    drawLine(Pal.paper, Offset(size.width * 0.4f, size.height * 0.82f),
                        Offset(size.width * 0.92f, size.height * 0.2f),
                        strokeWidth = size.width * 0.16f, cap = StrokeCap.Round)
                }
            }
        }
        // This spacer sets a fixed gap between the box and the label. The label's weight then lets
        // long text wrap beside the box.
        Spacer(Modifier.width(rpx(16)))
        Text(text, color = Pal.ink68, fontSize = rpxText(25), lineHeight = rpxText(38f), modifier = Modifier.weight(1f))
    }
}

/**
 * 已签署的确认书展示条：
 * 浅底块展示标题、签署人、签署时间，以及顾客签名图片（只读）。
 */
@Composable
fun SignedConfirmationRow(title: String, signerName: String, signedAtText: String, signatureImage: String) {
    // The outer padding sits before the background and the inner padding after it, so the tinted
    // block is offset from the content above and the text is inset within it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = rpx(18))
            .background(Pal.ink02, RoundedCornerShape(rpx(16)))
            .padding(horizontal = rpx(24), vertical = rpx(20)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                color = Pal.ink,
                fontSize = rpxText(26),
                fontWeight = FontWeight.SemiBold,
                fontFamily = serifFamily,
                modifier = Modifier.weight(1f),
            )
            // The signed badge uses a fixed green literal instead of a Pal color.
            Text("已签署", color = Color(0xFF16A34A), fontSize = rpxText(22))
        }
        Spacer(Modifier.height(rpx(10)))
        Row(verticalAlignment = Alignment.Top) {
            Text("签署人：", color = Pal.ink45, fontSize = rpxText(24))
            // A blank signer name or a blank time shows "-" in its place, so the row keeps its
            // shape.
            Text(signerName.ifBlank { "-" }, color = Pal.ink68, fontSize = rpxText(24))
            Spacer(Modifier.width(rpx(24)))
            Text("时间：", color = Pal.ink45, fontSize = rpxText(24))
            Text(signedAtText.ifBlank { "-" }, color = Pal.ink68, fontSize = rpxText(24))
        }
        // The signature block appears only for a non-blank image.
        if (signatureImage.isNotBlank()) {
            // The spacer is added before the model is checked, so a null model still leaves this
            // gap with no image under it.
            Spacer(Modifier.height(rpx(14)))
            // The result of modelFor is checked for null here, and the image is drawn only when a
            // model comes back.
            val model = ImageLoader.modelFor(signatureImage)
            if (model != null) {
                AsyncImage(
                    model = model,
                    contentDescription = "顾客签名",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rpx(160))
                        .clip(RoundedCornerShape(rpx(12)))
                        .background(Pal.white),
                )
            }
        }
    }
}
