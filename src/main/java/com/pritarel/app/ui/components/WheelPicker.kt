/*
 * Bottom-sheet wheel pickers in Compose: a generic dialog of scrolling columns, plus date
 * (year/month/day) and time (hour/minute) dialogs built on it. The generic dialog keeps one
 * selected index per column in snapshot state. Each column reports its centered row through a
 * callback that writes that state, and the recomposition that follows asks columnsFor for fresh
 * column contents, so a dependent column such as days changes its range when the month moves. The
 * date and time dialogs turn optional lower and upper bounds into per-column start and end values
 * with small helpers, map the incoming string to starting indices, and on confirm add the selected
 * indices back onto those starts to format the result.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** 中式滚轮选择器（rpx 适配）：年 / 月 / 日（或 时 / 分）。
 *  - 选中项上下各显示两行：选中项 40rpx 深色加粗，其余 32rpx 浅色。
 *  - 顶部栏：左“取消”、中“标题”、右“确定”。
 *  - 选中条：淡灰卡片背景，不画边框。 */

private const val SIDE_ITEMS = 2

/**
 * 通用底部滚轮弹窗：columnsFor 根据当前各列选中索引生成各列；确定时回传各列选中索引。
 */
@Composable
fun WheelPickerDialog(
    title: String,
    initialIndices: List<Int>,
    columnsFor: (List<Int>) -> List<WheelSpec>,
    onDismiss: () -> Unit,
    onConfirm: (indices: List<Int>) -> Unit,
) {
    // Seeded once from initialIndices; remember has no key, so later changes to initialIndices do
    // not reset the wheels. It is a snapshot list, so a column writing an index recomposes this
    // dialog.
    val selected = remember {
        mutableStateListOf<Int>().apply { addAll(initialIndices) }
    }
    // Rebuilt on every recomposition from the current indices, which lets one column's range
    // depend on another's selection, e.g. the day column shrinking to 28 rows when February is
    // picked.
    val cols = columnsFor(selected.toList())

    // One row is 88rpx, and the wheel is five rows tall: the selected row plus SIDE_ITEMS rows
    // above and below. The band drawn at height itemH in the centered Box therefore lines up with
    // the middle row.
    val itemH = 88.rpx()
    // 高度适配：5 行 * 88rpx
    val colH = itemH * (1 + SIDE_ITEMS * 2)

    // usePlatformDefaultWidth = false lets the scrim Box fill the whole window instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = true, usePlatformDefaultWidth = false),
    ) {
        // Full-window translucent scrim with the sheet aligned to its bottom; tapping the scrim
        // calls onDismiss.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(Pal.white, RoundedCornerShape(topStart = 24.rpx(), topEnd = 24.rpx()))
                    .clickable(enabled = false, onClick = {}),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 顶部导航栏：取消 | 标题 | 确定
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 36.rpx(), vertical = 32.rpx()),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel calls onDismiss without onConfirm, so the scrolled selection is not
                    // reported.
                    Text("取消", modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 8.rpx()), color = Pal.ink45, fontSize = 30.rpxText())
                    Text(title, color = Pal.ink, fontSize = 32.rpxText(), fontWeight = FontWeight.SemiBold, fontFamily = serifFamily, letterSpacing = 1.28f.rpxText())
                    // Hands over a copy of the current indices, one per column in column order;
                    // this handler calls only onConfirm, not onDismiss.
                    Text("确定", modifier = Modifier.clickable(onClick = { onConfirm(selected.toList()) }).padding(horizontal = 8.rpx()), color = Pal.ink, fontSize = 30.rpxText(), fontWeight = FontWeight.Medium)
                }
                Hairline()

                // 滚轮区域
                Box(
                    modifier = Modifier.fillMaxWidth().height(colH),
                    contentAlignment = Alignment.Center,
                ) {
                    // 中间选中框，左右留出 48rpx 边距
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 48.rpx())
                            .height(itemH).clip(RoundedCornerShape(16.rpx()))
                            .background(Pal.ink06)
                    )

                    // The band is drawn first in this Box, so the wheels drawn here sit on top of
                    // it and the centered row shows over the band.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The key combines column position and row count, so a column whose row
                        // count changes restarts its index-reporting effect. A missing index
                        // defaults to 0. onSelected ignores out-of-range columns and equal values,
                        // so the report each column makes on start does not write state.
                        cols.forEachIndexed { i, spec ->
                            WheelColumnView(
                                key = "$i-${spec.items.size}",
                                items = spec.items,
                                selectedIndex = selected.getOrElse(i) { 0 },
                                itemHeight = itemH,
                                wheelHeight = colH,
                                onSelected = { v -> if (i < selected.size && selected[i] != v) selected[i] = v },
                                modifier = Modifier.width(spec.width ?: 200.rpx()),
                            )
                        }
                    }
                }
                // 底部留白
                Spacer(Modifier.height(48.rpx()))
            }
        }
    }
}

// ---- 单列滚轮 ----

/**
 * 单列滚轮：
 *  - `contentPadding = SIDE_ITEMS * itemHeight`，使列在容器内垂直居中。
 *  - `rememberSnapFlingBehavior` 配合 `snapshotFlow+distinctUntilChanged` 实时上报居中索引；
 *    点击某项则滚动对准该项。
 *  - 非选中项 32rpx 浅色 + 正常字重，选中项 40rpx 深色 + 加粗。
 */
@Composable
private fun WheelColumnView(
    key: String,
    items: List<String>,
    selectedIndex: Int,
    itemHeight: Dp,
    wheelHeight: Dp,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scope for the tap-to-scroll coroutine launched from each row's click.
    val scope = rememberCoroutineScope()
    // Starts with selectedIndex as the first item; with two rows of top padding, that places it in
    // the middle row. The clamp keeps the index within 0..size-1, and an empty list gives 0.
    val state = rememberLazyListState(
        initialFirstVisibleItemIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)),
    )
    // The effect below outlives recompositions, so it reads the callback through this holder to
    // call the latest lambda rather than the one captured at launch.
    val onSelectedState = rememberUpdatedState(onSelected)

    // 以 firstVisibleItemIndex 作为居中项索引。
    LaunchedEffect(key) {
        // snapshotFlow emits the current first visible index at once and again whenever scrolling
        // changes it; distinctUntilChanged drops repeats, so each new row is reported once per
        // change.
        snapshotFlow { state.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { center ->
                onSelectedState.value(center)
            }
    }

    // Snapping settles a fling on an item boundary, so the wheel stops with one row in the band
    // rather than between two.
    val fling = rememberSnapFlingBehavior(lazyListState = state)

    // Two rows of padding at top and bottom let the first and last items reach the middle row;
    // with the wheel scrolled to item 0, two empty rows sit above it.
    LazyColumn(
        modifier = modifier.height(wheelHeight),
        state = state,
        contentPadding = PaddingValues(vertical = itemHeight * SIDE_ITEMS),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = fling,
    ) {
        // The highlight follows selectedIndex from the dialog state, not the scroll position, so
        // it changes only after onSelected writes back and the dialog recomposes.
        items(items.size) { i ->
            val sel = i == selectedIndex
            // A tap jumps, without animation, to make this row the first visible item, which is
            // the centered one; the flow above then reports it.
            Box(
                modifier = Modifier.fillMaxWidth().height(itemHeight)
                    .clickable { scope.launch { state.scrollToItem(i) } },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    items[i],
                    color = if (sel) Pal.ink else Pal.ink35,
                    fontSize = if (sel) 40.rpxText() else 32.rpxText(),
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = serifFamily,
                )
            }
        }
    }
}

/** 中式日期滚轮：年 / 月 / 日。 */
@Composable
fun ChineseDatePickerDialog(
    value: String, // YYYY-MM-DD
    onDismiss: () -> Unit,
    onConfirm: (newValue: String) -> Unit,
    /** 日期范围（YYYY-MM-DD）；未设置时年份范围为去年至五年后。 */
    minDate: String = "",
    maxDate: String = "",
) {
    // Supplies the current year, month and day as fallbacks when bounds or value are missing.
    val now = Calendar.getInstance()
    val curY = now.get(Calendar.YEAR)
    // Bounds must match YYYY-MM-DD exactly; any other string counts as no bound.
    val parsePart = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")
    val minMatch = parsePart.find(minDate)
    val maxMatch = parsePart.find(maxDate)
    // Month and day parts are clamped to 1..12 and 1..31, while the year is used as written. The
    // fallbacks for an absent bound only shape the year range; the has flags keep them from
    // narrowing months or days.
    val minY = minMatch?.groupValues?.get(1)?.toIntOrNull() ?: (curY - 1)
    val minMo = minMatch?.groupValues?.get(2)?.toIntOrNull()?.coerceIn(1, 12) ?: 1
    val minD = minMatch?.groupValues?.get(3)?.toIntOrNull()?.coerceIn(1, 31) ?: 1
    val hasMin = minMatch != null
    val maxY = maxMatch?.groupValues?.get(1)?.toIntOrNull() ?: (curY + 5)
    val maxMo = maxMatch?.groupValues?.get(2)?.toIntOrNull()?.coerceIn(1, 12) ?: 12
    val maxD = maxMatch?.groupValues?.get(3)?.toIntOrNull()?.coerceIn(1, 31) ?: 31
    val hasMax = maxMatch != null
    // Inclusive year range. With no bounds it is the current year minus one through plus five,
    // seven entries. A missing bound never goes past the given one.
    val years = ((if (hasMin) minY else minOf(curY - 1, maxY))..(if (hasMax) maxY else maxOf(curY + 5, minY))).toList()

    // 解析已有 value，钳到合法范围。
    val parts = value.split("-")
    // A parsed year is clamped into the list. An unreadable one falls back to the current year
    // pulled into range, e.g. a range starting two years ahead opens on its first year.
    val initY = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(years.first(), years.last())
        ?: maxOf(curY, years.first()).coerceAtMost(years.last())
    // The month is clamped to what the chosen year allows, e.g. a minimum of month 3 in the first
    // year turns month 1 into 3. With no parsable month, the current month is clamped the same
    // way.
    val initMo = parts.getOrNull(1)?.toIntOrNull()
        ?.coerceIn(monthStart(hasMin, minY, minMo, initY), monthEnd(hasMax, maxY, maxMo, initY))
        ?: (now.get(Calendar.MONTH) + 1)
            .coerceIn(monthStart(hasMin, minY, minMo, initY), monthEnd(hasMax, maxY, maxMo, initY))
    // The day is clamped likewise, against the month's real length and any bound that falls in
    // that exact year and month.
    val initD = parts.getOrNull(2)?.toIntOrNull()
        ?.coerceIn(
            dayStart(hasMin, minY, minMo, minD, initY, initMo),
            dayEnd(hasMax, maxY, maxMo, maxD, initY, initMo),
        )
        ?: now.get(Calendar.DAY_OF_MONTH)
            .coerceIn(
                dayStart(hasMin, minY, minMo, minD, initY, initMo),
                dayEnd(hasMax, maxY, maxMo, maxD, initY, initMo),
            )
    // Indices are offsets from each column's first value: a minimum of month 3 day 10, with a
    // start value in that year and month on day 15, gives month index 0 and day index 5.
    val initialIndices = listOf(
        years.indexOf(initY).coerceAtLeast(0),
        (initMo - monthStart(hasMin, minY, minMo, initY)).coerceAtLeast(0),
        (initD - dayStart(hasMin, minY, minMo, minD, initY, initMo)).coerceAtLeast(0),
    )
    val yearW = 220.rpx()
    val monthW = 160.rpx()
    val dayW = 160.rpx()

    // columnsFor and onConfirm turn indices back into values with the same start helpers, so the
    // confirmed string matches the labels the wheels showed. An out-of-range year index falls back
    // to the current year. Locale.US keeps the formatted digits ASCII whatever the device locale.
    WheelPickerDialog(
        title = "选择日期",
        initialIndices = initialIndices,
        columnsFor = { sel ->
            val yVal = years.getOrNull(sel.getOrNull(0) ?: 0) ?: curY
            val mStart = monthStart(hasMin, minY, minMo, yVal)
            val mEnd = monthEnd(hasMax, maxY, maxMo, yVal)
            val m = mStart + (sel.getOrNull(1) ?: 0)
            val dStart = dayStart(hasMin, minY, minMo, minD, yVal, m)
            val dEnd = dayEnd(hasMax, maxY, maxMo, maxD, yVal, m)
            listOf(
                WheelSpec(years.map { "${it}年" }, yearW),
                WheelSpec((mStart..mEnd).map { "${it}月" }, monthW),
                WheelSpec((dStart..dEnd).map { "${it}日" }, dayW),
            )
        },
        onDismiss = onDismiss,
        onConfirm = { sel ->
            val yVal = years.getOrNull(sel.getOrNull(0) ?: 0) ?: curY
            val m = monthStart(hasMin, minY, minMo, yVal) + (sel.getOrNull(1) ?: 0)
            val d = dayStart(hasMin, minY, minMo, minD, yVal, m) + (sel.getOrNull(2) ?: 0)
            onConfirm("%04d-%02d-%02d".format(Locale.US, yVal, m, d))
        },
    )
}

/**
 * Calendar months are zero-based, hence month - 1; getActualMaximum gives the month's real length,
 * e.g. 29 for February in a leap year and 30 for month 4.
 */
private fun daysInMonth(year: Int, month: Int): Int {
    val c = Calendar.getInstance()
    c.set(year, month - 1, 1)
    return c.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * The lower day bound applies only inside the bound's own year and month; every other month starts
 * on day 1.
 */
private fun dayStart(hasMin: Boolean, minY: Int, minMo: Int, minD: Int, y: Int, m: Int): Int {
    if (hasMin && y == minY && m == minMo) return minD
    return 1
}

/**
 * The upper day bound is capped by the month's length, e.g. a maximum day of 31 falling in month 6
 * yields 30.
 */
private fun dayEnd(hasMax: Boolean, maxY: Int, maxMo: Int, maxD: Int, y: Int, m: Int): Int {
    val maxInMo = daysInMonth(y, m)
    if (hasMax && y == maxY && m == maxMo) return minOf(maxD, maxInMo)
    return maxInMo
}

/**
 * Only the bound's own year starts past January.
 */
private fun monthStart(hasMin: Boolean, minY: Int, minMo: Int, y: Int): Int {
    if (hasMin && y == minY) return minMo
    return 1
}

/**
 * Only the bound's own year ends before December.
 */
private fun monthEnd(hasMax: Boolean, maxY: Int, maxMo: Int, y: Int): Int {
    if (hasMax && y == maxY) return maxMo
    return 12
}

/** 中式时间滚轮：时 / 分。 */
@Composable
fun ChineseTimePickerDialog(
    value: String, // HH:mm
    onDismiss: () -> Unit,
    onConfirm: (newValue: String) -> Unit,
    minTime: String = "",
    maxTime: String = "",
) {
    // HH:mm bounds need exactly two digits on each side. Parts are clamped to 0..23 and 0..59, and
    // a missing bound widens to 00:00 or 23:59.
    val parseHm = Regex("^(\\d{2}):(\\d{2})$")
    val minMatch = parseHm.find(minTime)
    val maxMatch = parseHm.find(maxTime)
    val minH = minMatch?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 23) ?: 0
    val minMinute = minMatch?.groupValues?.get(2)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    val hasMin = minMatch != null
    val maxH = maxMatch?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 23) ?: 23
    val maxMinute = maxMatch?.groupValues?.get(2)?.toIntOrNull()?.coerceIn(0, 59) ?: 59
    val hasMax = maxMatch != null
    val parts = value.split(":")
    // An unreadable hour defaults to 10, and an unreadable minute to 0, before being pulled into
    // the bounded range.
    val initHRaw = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 10
    // maxH is already 23 when there is no bound, so both branches give the same upper limit.
    val initH = initHRaw.coerceIn(minH, if (hasMax) maxH else 23)
    val initMRaw = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    // Minutes are clamped only against the bounds that apply to the chosen hour.
    val initM = initMRaw.coerceIn(minuteStart(hasMin, minH, minMinute, initH), minuteEnd(hasMax, maxH, maxMinute, initH))
    // Example: bounds 08:30 to 18:15 and value 09:05 give hours 8..18 and indices [1, 5]. Value
    // 08:10 raises the minute to 30 and gives indices [0, 0].
    val initialIndices = listOf(
        initH - minH,
        initM - minuteStart(hasMin, minH, minMinute, initH),
    )
    val hourW = 180.rpx()
    val minuteW = 180.rpx()
    // The hour column never changes; the minute column narrows with the selected hour, e.g. to
    // 30..59 at hour 8 and 0..15 at hour 18 in the example above.
    WheelPickerDialog(
        title = "选择时间",
        initialIndices = initialIndices,
        columnsFor = { sel ->
            val hVal = minH + (sel.getOrNull(0) ?: 0)
            listOf(
                WheelSpec((minH..maxH).map { "%02d".format(Locale.US, it) + "时" }, hourW),
                WheelSpec(
                    (minuteStart(hasMin, minH, minMinute, hVal)..minuteEnd(hasMax, maxH, maxMinute, hVal)).map { "%02d".format(Locale.US, it) + "分" },
                    minuteW,
                ),
            )
        },
        onDismiss = onDismiss,
        onConfirm = { sel ->
            val hVal = minH + (sel.getOrNull(0) ?: 0)
            val mVal = minuteStart(hasMin, minH, minMinute, hVal) + (sel.getOrNull(1) ?: 0)
            onConfirm("%02d:%02d".format(Locale.US, hVal, mVal))
        },
    )
}

/**
 * The upper minute bound applies only in the bound's own hour; every other hour runs to 59.
 */
private fun minuteEnd(hasMax: Boolean, maxH: Int, maxMinute: Int, h: Int): Int {
    if (hasMax && h == maxH) return maxMinute
    return 59
}

/**
 * The lower minute bound applies only in the bound's own hour; every other hour starts at 0.
 */
private fun minuteStart(hasMin: Boolean, minH: Int, minMinute: Int, h: Int): Int {
    if (hasMin && h == minH) return minMinute
    return 0
}
