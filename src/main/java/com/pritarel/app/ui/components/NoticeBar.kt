/*
 * Renders a one-line notice bar that shows one unexpired notice at a time, scrolls long text as a
 * marquee, and opens a dialog with the full text when tapped. End times are parsed once for each
 * notices list. A one-second clock runs only while the host lifecycle is resumed, and that clock
 * decides which notices are still active. The selection is kept as an id, not an index, so it
 * stays correct when the active list shrinks or reorders. When more than one notice is active, an
 * eight-second effect advances the selection, pausing while the dialog is open or the screen is
 * not resumed.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pritarel.app.data.model.AnnouncementItem
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 公告跑马灯：逐条展示，多条时每 8 秒自动轮播，也可手动切换。
 * endAt 到期的公告不展示；点 × 时通过 onClose 回调当前公告 id。
 */
@Composable
fun NoticeBar(
    notices: List<AnnouncementItem>,
    onClose: (Long) -> Unit,
    modifier: Modifier = Modifier,
    dark: Boolean = true
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle so that a new owner starts from its own current state instead of a stale
    // flag.
    var resumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Only the ticker and the lifecycle observer write this value, and every change makes the
    // active list recompute.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // 0L means nothing is chosen yet; indexOfFirst then gives -1, which is coerced to 0 below, so
    // the first active notice is shown.
    var selectedId by rememberSaveable { mutableLongStateOf(0L) }
    // Saveable, so an open dialog survives a configuration change.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // 兼容带毫秒与不带毫秒的 ISO 8601 时间，解析失败视为不过期。
    val endAtById = remember(notices) {
        // Maps each id to its end time in epoch millis, or to null when neither pattern parses;
        // the pattern with milliseconds is tried first. If ids repeat, the last entry wins.
        notices.associate { item ->
            item.id to listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
            ).firstNotNullOfOrNull { pattern ->
                runCatching { SimpleDateFormat(pattern, Locale.US).parse(item.endAt)?.time }.getOrNull()
            }
        }
    }

    // 跟随生命周期：不在前台时暂停计时与轮播，恢复时先对齐到当前时间。
    DisposableEffect(lifecycle) {
        // Reacts to every lifecycle event by recomputing resumed; resetting now on resume drops
        // notices that expired in the background at once.
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            if (resumed) now = System.currentTimeMillis()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Restarting on resumed or notices cancels the old loop; returning early leaves the clock
    // frozen while paused or when there is nothing to show.
    LaunchedEffect(resumed, notices) {
        if (!resumed || notices.isEmpty()) return@LaunchedEffect
        now = System.currentTimeMillis()
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // A null end time becomes Long.MAX_VALUE, so that notice never expires; the strict > hides a
    // notice whose end time equals now.
    val active = notices.filter { (endAtById[it.id] ?: Long.MAX_VALUE) > now }
    // Example: selectedId 9 and active ids [5, 9] give index 1; if 9 expires, active becomes [5],
    // the lookup gives -1, and index 0 shows notice 5.
    val selectedIndex = active.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    val notice = active.getOrNull(selectedIndex)
    // Closes the dialog whenever the shown notice changes, for example on expiry or auto-advance.
    LaunchedEffect(notice?.id) { expanded = false }

    // Including notice?.id restarts the countdown after a manual switch. Example: 3 active at
    // index 2 moves to (2+1)%3 = 0, so the list wraps.
    LaunchedEffect(notice?.id, active.size, resumed, expanded) {
        if (!resumed || expanded || active.size <= 1) return@LaunchedEffect
        delay(8_000)
        selectedId = active[(selectedIndex + 1) % active.size].id
    }
    // Returns only after all effects are set up, so their keys stay the same across empty and
    // non-empty states.
    if (notice == null) return

    val bg = if (dark) Pal.paper.copy(alpha = 0.12f) else Pal.ink06
    val fg = if (dark) Pal.paper else Pal.ink
    val sub = if (dark) Pal.paper65 else Pal.ink45
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rpx(12)))
            .background(bg)
            .padding(horizontal = rpx(10), vertical = rpx(8)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(rpx(6)))
                .background(if (dark) Color(0xFFE8E0C8) else Pal.brand)
                .padding(horizontal = rpx(10), vertical = rpx(2))
        ) {
            Text("公告", color = if (dark) Pal.ink else Pal.onBrand, fontSize = rpxText(20), fontWeight = FontWeight.Medium)
        }
        // Setting iterations to 0 stops the marquee while paused or while the dialog is open.
        Text(
            notice.displayText,
            Modifier
                .weight(1f)
                .clickable { expanded = true }
                .semantics { contentDescription = "查看公告全文：${notice.title}" }
                .padding(horizontal = rpx(12), vertical = rpx(10))
                .basicMarquee(
                    iterations = if (resumed && !expanded) Int.MAX_VALUE else 0,
                    initialDelayMillis = 800
                ),
            color = fg,
            fontSize = rpxText(24),
            // 单行不换行，超出部分交给跑马灯滚动。
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
        if (active.size > 1) {
            // Adds size before the modulo so the index never goes negative: index 0 of 3 gives
            // (0+3-1)%3 = 2.
            Text(
                "‹",
                Modifier
                    .clickable { selectedId = active[(selectedIndex + active.size - 1) % active.size].id }
                    .semantics { contentDescription = "上一条公告" }
                    .padding(rpx(10)),
                color = fg,
                fontSize = rpxText(32)
            )
            // Shows a 1-based position, for example 2/3.
            Text(
                "${selectedIndex + 1}/${active.size}",
                color = sub,
                fontSize = rpxText(20)
            )
            Text(
                "›",
                Modifier
                    .clickable { selectedId = active[(selectedIndex + 1) % active.size].id }
                    .semantics { contentDescription = "下一条公告" }
                    .padding(rpx(10)),
                color = fg,
                fontSize = rpxText(32)
            )
        }
        Text(
            "×",
            Modifier
                .clickable {
                    // The bar only reports the id; the notice stays on screen until the caller
                    // removes it from notices.
                    expanded = false
                    onClose(notice.id)
                }
                .semantics { contentDescription = "关闭当前公告" }
                .padding(rpx(12)),
            color = sub,
            fontSize = rpxText(28)
        )
    }

    // 点击跑马灯：弹出公告全文（可滚动）。
    if (expanded) {
        // Uses the same notice as the bar; a blank title falls back to a fixed label, and long
        // content scrolls inside the dialog.
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = { TextButton({ expanded = false }) { Text("知道了", color = Pal.ink) } },
            title = { Text(notice.title.ifBlank { "平台公告" }, color = Pal.ink) },
            text = { Text(notice.content, Modifier.verticalScroll(rememberScrollState()), color = Pal.ink) },
            containerColor = Pal.paper,
        )
    }
}
