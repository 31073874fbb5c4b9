/*
 * Shows the usage guide for a given role: GuideViewModel loads the entries for that role, and this
 * screen renders its title, then a loading hint, an empty hint or one card listing every entry
 * with dividers between them. Each entry shows its text, then its media through MediaGrid. Tapping
 * an image stores its URL in local state, which opens ImagePreview until it is dismissed. Tapping
 * a video hands the URL to an external player through openVideo.
 */
package com.pritarel.app.ui.guide

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 使用说明页：按 role 加载说明条目 */
@Composable
fun GuideScreen(role: String) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so recompositions
    // reuse the same state rather than creating a new one.
    val vm: GuideViewModel = viewModel()
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    val context = LocalContext.current
    // Keyed on role, so load runs on first composition and again only when role changes, not on
    // every recomposition.
    LaunchedEffect(role) { vm.load(role) }

    // Null means no preview is showing. It uses remember, not rememberSaveable, so an open preview
    // is lost on configuration change.
    var previewUrl by remember { mutableStateOf<String?>(null) }

    PageScaffold(title = "使用说明", showBack = true, onBack = { nav.pop() }) {
        Text(
            state.title,
            color = Pal.ink,
            fontSize = rpxText(40),
            fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily,
            letterSpacing = rpxText(1.6f),
            modifier = Modifier.fillMaxWidth().padding(top = rpx(32), bottom = rpx(40)),
            textAlign = TextAlign.Center,
        )

        // Loading is checked first, so an empty list during a load shows the loading hint rather
        // than the empty hint.
        if (state.loading) EmptyHint("加载中...")
        else if (state.items.isEmpty()) EmptyHint("暂无说明内容")
        else CardBox(
            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12)),
            contentPadding = PaddingValues(horizontal = rpx(36), vertical = rpx(12)),
        ) {
            state.items.forEachIndexed { idx, item ->
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = rpx(32)),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Whitespace-only text is skipped, so a media-only entry gets no blank text
                    // line.
                    if (item.text.isNotBlank()) {
                        Text(item.text, color = Pal.ink, fontSize = rpxText(28), lineHeight = rpxText(53.2f))
                    }
                    // The spacer appears only with media, so text-only entries get no trailing
                    // gap.
                    if (item.media.isNotEmpty()) {
                        Spacer(Modifier.height(rpx(20)))
                        MediaGrid(item.media, onPreview = { previewUrl = it }, onPlayVideo = { openVideo(context, it) })
                    }
                }
                // Draws a divider between entries only. With 3 items, dividers follow indices 0
                // and 1 but not 2.
                if (idx != state.items.lastIndex) Hairline()
            }
        }
    }

    // Clearing previewUrl on dismiss removes the preview on the next recomposition.
    previewUrl?.let { url -> ImagePreview(url = url, onDismiss = { previewUrl = null }) }
}

/** 媒体列表：单张图片较高且完整显示，多张图片裁剪显示；视频显示为可点击卡片 */
@Composable
private fun MediaGrid(
    list: List<GuideViewModel.Media>,
    onPreview: (String) -> Unit,
    onPlayVideo: (String) -> Unit,
) {
    // Counts videos too. One image plus one video gives size 2, so that image is cropped at 214
    // rather than fitted at 400.
    val isSingle = list.size == 1
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        list.forEach { m ->
            if (m.type == "video") {
                VideoCard(url = m.url, onClick = { onPlayVideo(m.url) })
            } else {
                // A lone image uses a 400 height with Fit so it shows in full; several images use
                // 214 with Crop so the row heights stay uniform.
                RemoteImage(
                    url = m.url,
                    height = if (isSingle) rpx(400) else rpx(214),
                    modifier = Modifier
                        .padding(bottom = rpx(12))
                        .clickable { onPreview(m.url) },
                    shape = RoundedCornerShape(rpx(16)),
                    contentScale = if (isSingle) ContentScale.Fit else ContentScale.Crop,
                )
            }
        }
    }
}

/** 视频占位卡片，点击后触发播放 */
@Composable
private fun VideoCard(url: String, onClick: () -> Unit) {
    // Padding comes before clip, background and clickable, so the 12 bottom gap stays outside the
    // tinted rounded area and outside the touch target, while the 400 height includes it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(rpx(400))
            .padding(bottom = rpx(12))
            .clip(RoundedCornerShape(rpx(16)))
            .background(Pal.ink06)
            .border(rpx(1), Pal.ink14, RoundedCornerShape(rpx(16)))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("▶", color = Pal.ink45, fontSize = rpxText(64))
            Spacer(Modifier.height(rpx(12)))
            Text("点击播放视频", color = Pal.ink45, fontSize = rpxText(24))
        }
    }
}

private fun openVideo(context: Context, url: String) {
    // 交给系统播放器打开；无可用播放器时提示
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Sets data and type in one call, because calling setData and setType separately would
            // clear whichever was set first.
            setDataAndType(Uri.parse(url), "video/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }.onFailure {
        AppEvents.toast("未找到可用的视频播放器")
    }
}
