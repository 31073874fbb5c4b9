/*
 * Supplies the shared visual pieces most pages are built from, sized with rpx and coloured from
 * Pal. They hold no state; each one only arranges Compose layout and modifiers. RemoteImage is the
 * single piece that loads data. It resolves its source through ImageLoader.modelFor and shows one
 * placeholder drawable for any missing or failed image. ImagePreview reuses it full screen.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.ImageLoader

/** 白色圆角卡片；modifier 在外（外边距、点击），contentPadding 为卡内留白。 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(28.rpx()),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so its margins and click area sit outside the rounded
    // clip and white background. contentPadding applies inside them.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(24.rpx())).background(Pal.white).padding(contentPadding),
        content = content,
    )
}

/** 居中灰字提示（加载中 / 空列表 / 错误）。 */
@Composable
fun EmptyHint(text: String) {
    Text(
        text,
        color = Pal.ink45,
        fontSize = 26.rpxText(),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.rpx(), vertical = 80.rpx()),
    )
}

/** 品牌色实心按钮。 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button keeps its size, switches to the faded brand colour and ignores taps. The
    // 999 radius exceeds half the height, which gives fully round ends.
    Box(
        modifier.fillMaxWidth().height(88.rpx()).clip(RoundedCornerShape(999.rpx()))
            .background(if (enabled) Pal.brand else Pal.brand30)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Pal.onBrand, fontSize = 30.rpxText(), fontWeight = FontWeight.SemiBold)
    }
}

/** 描边按钮。 */
@Composable
fun OutlineButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Eight rpx lower than PrimaryButton; the border is drawn on the same pill shape as the clip.
    Box(
        modifier.fillMaxWidth().height(80.rpx()).clip(RoundedCornerShape(999.rpx()))
            .border(2.rpx(), Pal.brand, RoundedCornerShape(999.rpx()))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Pal.brand, fontSize = 28.rpxText(), fontWeight = FontWeight.SemiBold)
    }
}

/** 卡片内小标题；required 时带红点。 */
@Composable
fun InnerTitle(text: String, required: Boolean = false) {
    Row(Modifier.padding(bottom = 24.rpx()), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            color = Pal.ink,
            fontSize = 32.rpxText(),
            fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily,
            letterSpacing = 1.28f.rpxText(),
        )
        // The dot sits 10 rpx after the title, and only for required sections.
        if (required) {
            Spacer(Modifier.width(10.rpx()))
            ReqDot()
        }
    }
}

/** 必填红点。 */
@Composable
fun ReqDot() {
    Box(Modifier.size(10.rpx()).background(Pal.danger, CircleShape))
}

/** 1dp 分隔线。 */
@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.ink08))
}

/** 订单状态胶囊，配色按 Pal.tagStyle(status)。 */
@Composable
fun StatusTag(status: String, text: String) {
    // Colours come from the status code while the text is shown as given, so the label and the
    // status key can differ.
    val st = Pal.tagStyle(status)
    Text(
        text,
        color = st.fg,
        fontSize = 22.rpxText(),
        modifier = Modifier.background(st.bg, RoundedCornerShape(999.rpx())).padding(horizontal = 16.rpx(), vertical = 6.rpx()),
    )
}

/**
 * 网络 / 本地 / data: 图片，经 ImageLoader.modelFor 解析；空值与失败显示占位图。
 * size 为宽（未给 height 时也为高）；未给 size 时铺满宽度。
 */
@Composable
fun RemoteImage(
    url: String,
    size: Dp? = null,
    height: Dp? = null,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // One drawable serves while loading, on error and as the fallback, which Coil shows when the
    // model is null.
    val placeholder = painterResource(com.pritarel.shared.R.drawable.placeholder)
    // Sizes: size alone gives a square, and size with height gives size by height. Height alone
    // fills the width at that height. With neither, the image fills the width and sets its own
    // height.
    val box = when {
        size != null -> Modifier.size(size, height ?: size)
        height != null -> Modifier.fillMaxWidth().height(height)
        else -> Modifier.fillMaxWidth()
    }
    AsyncImage(
        model = ImageLoader.modelFor(url),
        contentDescription = null,
        modifier = modifier.then(box).clip(shape),
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = contentScale,
    )
}

/** 全屏看图，点任意处关闭。 */
@Composable
fun ImagePreview(url: String, onDismiss: () -> Unit) {
    // The full-width dialog with a black fill covers the whole screen. A tap anywhere, including
    // on the image, dismisses it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // Fit shows the whole picture, letterboxed, rather than cropping like the default.
            RemoteImage(url, contentScale = ContentScale.Fit)
        }
    }
}

/** 红色数字角标。 */
@Composable
fun MsgBadge(count: Int) {
    // Shows the raw number with no upper cap, so large counts widen the pill.
    Text(
        "$count",
        color = Pal.white,
        fontSize = 18.rpxText(),
        modifier = Modifier.background(Pal.badge, RoundedCornerShape(999.rpx())).padding(horizontal = 10.rpx(), vertical = 2.rpx()),
    )
}
