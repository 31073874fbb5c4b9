/*
 * Shows the store-side dispatch flow: BDispatchScreen lists orders waiting to be assigned, opens a
 * picker dialog for one of them, and sends the chosen photographer through its view model.
 * BPhotographerDetailScreen loads one photographer and renders it as a profile. Both screens read
 * an immutable state object from their view model and send each user action back as a method call,
 * so the composables hold no state of their own. Photographer records stay raw JsonObject values
 * and are read through small lenient helpers. Those helpers turn a missing or non-primitive field
 * into "", 0 or false rather than failing.
 */
package com.pritarel.app.ui.store

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// 依次取第一个非空白且不为 "null" 的字符串字段，都没有时返回空串
internal fun JsonObject.pickFirstStr(vararg keys: String): String {
    // Keys are tried in the order given, so earlier keys take priority. Objects and arrays fail
    // the JsonPrimitive cast and are skipped, and so is a JSON null, whose content is the text
    // "null". For example, pickFirstStr("a", "b") on {"a": null, "b": "x"} returns "x".
    for (k in keys) {
        val s = (this[k] as? JsonPrimitive)
            ?.takeIf { it.content.isNotBlank() && it.content != "null" }
            ?.content
        // The first usable value wins right away, and later keys are not looked at.
        if (s != null) return s
    }
    // Callers get an empty string, never null, when no key matches or no keys are passed, which is
    // why they can chain ifBlank for a fallback.
    return ""
}

/**
 * Uses the primitive's text content, so both 42 and "42" give 42L. Fractional, missing or
 * non-numeric values like "12.5" give 0, so 0 also means "no id".
 */
internal fun JsonObject.pickLong(key: String): Long =
    (this[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L

/**
 * True only when the content is exactly "true", either as a JSON boolean or a string. "True", "1"
 * and a missing key all give false.
 */
private fun JsonObject.pickBool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.content == "true"

@Composable
fun BDispatchScreen(entryUid: Long) {
    // The key includes entryUid, so each navigation entry to this screen gets its own view model
    // and state, even when several entries are on the back stack.
    val vm: BDispatchViewModel = viewModel(key = "b-dispatch-$entryUid")
    // Reading through the delegate makes the whole screen recompose each time the view model emits
    // a new state.
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    // The view model reports dispatch results through this callback, so it needs no Context
    // parameter of its own.
    val toast = { m: String -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() }

    // Keyed on Unit, so this runs once each time the screen enters composition and not on
    // recomposition. It requests the orders first and then the photographer list the picker will
    // need.
    LaunchedEffect(Unit) {
        vm.load()
        vm.loadPhotographers()
    }

    PageScaffold(
        title = "派单",
        showBack = true,
        onBack = { navigator.pop() },
        false,
    ) {
        // Order matters: loading hides any error, and an error hides the empty-list hint, so at
        // most one status message shows.
        when {
            state.loading -> EmptyHint("加载中...")
            state.loadError.isNotEmpty() -> EmptyHint(state.loadError)
            state.orders.isEmpty() -> EmptyHint("暂无待派单订单")
            else -> {
                LazyColumn(
                    modifier = Modifier.padding(horizontal = rpx(28)),
                    verticalArrangement = Arrangement.spacedBy(rpx(20)),
                ) {
                    // Keying on the order id keeps each card's identity stable when orders drop
                    // out of the list after being dispatched.
                    items(state.orders, key = { it.id }) { o ->
                        CardBox(Modifier.clickable { vm.openPicker(o.id) }) {
                            // Both the card and the button further down call openPicker with the
                            // same id, so a tap anywhere on the card opens the picker.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(o.orderNo, fontSize = rpxText(24), color = Pal.ink45, modifier = Modifier.weight(1.0f))
                                Text(
                                    "待派单",
                                    fontSize = rpxText(22),
                                    color = Pal.ink65,
                                    modifier = Modifier
                                        .background(Pal.paper, RoundedCornerShape(rpx(999)))
                                        .padding(horizontal = rpx(18), vertical = rpx(8)),
                                )
                            }
                            // A blank package name falls back to a generic package label, so the
                            // title line is never empty.
                            Text(
                                o.packageName.ifBlank { "拍摄套餐" },
                                fontSize = rpxText(30),
                                fontWeight = FontWeight.SemiBold,
                                color = Pal.ink,
                                modifier = Modifier.padding(top = rpx(14)),
                            )
                            // Name and phone are joined with a full-width space; blank values
                            // still leave the prefix and the separator.
                            Text("顾客：" + o.customerName + "　" + o.customerPhone, fontSize = rpxText(24), color = Pal.ink65, modifier = Modifier.padding(top = rpx(10)))
                            Text("拍摄：" + o.shootTime, fontSize = rpxText(24), color = Pal.ink65, modifier = Modifier.padding(top = rpx(6)))
                            // The amount takes the leftover width through weight, which pushes the
                            // pick button to the right edge.
                            Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "¥" + Format.money(o.amount),
                                    fontSize = rpxText(30),
                                    fontWeight = FontWeight.SemiBold,
                                    color = Pal.ink,
                                    modifier = Modifier.weight(1.0f),
                                )
                                Text(
                                    "选择摄影师 ›",
                                    fontSize = rpxText(26),
                                    color = Pal.onBrand,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier
                                        .background(Pal.brand, RoundedCornerShape(rpx(999)))
                                        .clickable { vm.openPicker(o.id) }
                                        .padding(horizontal = rpx(28), vertical = rpx(14)),
                                )
                            }
                        }
                    }
                    // Bottom spacer so the last card is not flush with the screen edge.
                    item { Spacer(Modifier.height(rpx(40))) }
                }
            }
        }
    }

    // The picker is open only while pickingOrderId is positive. A value of 0 means no order is
    // being dispatched.
    if (state.pickingOrderId > 0L) {
        // The dialog only displays state and forwards events. Selecting, confirming and closing
        // all go back to the view model, which owns the selection and the busy flag.
        PhotographerPickDialog(
            photographers = state.photographers,
            selectedId = state.selectedPhotographerId,
            busy = state.busy,
            onSelect = { vm.selectPhotographer(it) },
            onConfirm = { vm.dispatch(toast) },
            onDismiss = { vm.closePicker() },
        )
    }
}

@Composable
fun BPhotographerDetailScreen(photographerId: Long, entryUid: Long) {
    // The key uses only entryUid. The photographer id is passed to load instead, so it does not
    // affect which view model instance is returned.
    val vm: BPhotographerDetailViewModel = viewModel(key = "b-photographer-detail-$entryUid")
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator

    // Keyed on photographerId, so the profile reloads if the same composition is given a different
    // id.
    LaunchedEffect(photographerId) {
        vm.load(photographerId)
    }

    PageScaffold(
        title = "摄影师详情",
        showBack = true,
        onBack = { navigator.pop() },
        false,
    ) {
        // Loading is checked first, so a null photographer only counts as "not found" once loading
        // has finished.
        when {
            state.loading -> EmptyHint("加载中...")
            state.photographer == null -> EmptyHint("摄影师不存在或已移除")
            else -> {
                // The branch above has already handled a null photographer. The !! is needed
                // because reading through a delegated property gives no smart cast.
                val ph = state.photographer!!
                // Splits on both the ASCII comma and the full-width comma, then trims and drops
                // empty pieces. For example, "人像, 婚礼，,街拍" becomes [人像, 婚礼, 街拍], and a missing
                // field gives an empty list.
                val styles = ph.pickFirstStr("styles")
                    .split(",", "，")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                LazyColumn(
                    modifier = Modifier.padding(horizontal = rpx(28)),
                    verticalArrangement = Arrangement.spacedBy(rpx(20)),
                ) {
                    // 头像 + 基础信息
                    item {
                        CardBox {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The avatar URL can be an empty string when the field is absent.
                                RemoteImage(
                                    url = ph.pickFirstStr("avatar"),
                                    size = rpx(128),
                                    shape = CircleShape,
                                )
                                Spacer(Modifier.width(rpx(24)))
                                Column(Modifier.weight(1f)) {
                                    // A blank or missing name shows a placeholder rather than an
                                    // empty headline.
                                    val name = ph.pickFirstStr("name").ifBlank { "未命名" }
                                    Text(
                                        name,
                                        color = Pal.ink,
                                        fontSize = rpxText(34),
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        ph.pickFirstStr("phone"),
                                        color = Pal.ink45,
                                        fontSize = rpxText(24),
                                        modifier = Modifier.padding(top = rpx(6)),
                                    )
                                    Row(Modifier.padding(top = rpx(10))) {
                                        // 在岗标签
                                        val onDuty = ph.pickBool("onDuty")
                                        Text(
                                            if (onDuty) "接单中" else "已暂停接单",
                                            color = if (onDuty) Pal.teal else Pal.ink45,
                                            fontSize = rpxText(22),
                                            modifier = Modifier
                                                .background(Pal.paper, RoundedCornerShape(rpx(999)))
                                                .padding(horizontal = rpx(18), vertical = rpx(6)),
                                        )
                                        Spacer(Modifier.width(rpx(12)))
                                        val status = ph.pickFirstStr("status")
                                        // Only "linked" and "invited" have their own labels. Any
                                        // other value, including a missing status, is shown as
                                        // removed.
                                        val statusText = when (status) {
                                            "linked" -> "已合作"
                                            "invited" -> "已邀请待注册"
                                            else -> "已移除"
                                        }
                                        Text(
                                            statusText,
                                            color = Pal.ink45,
                                            fontSize = rpxText(22),
                                            modifier = Modifier
                                                .background(Pal.paper, RoundedCornerShape(rpx(999)))
                                                .padding(horizontal = rpx(18), vertical = rpx(6)),
                                        )
                                    }
                                }
                            }
                            // 评分与接单
                            Row(Modifier.padding(top = rpx(24))) {
                                // The rating is shown as its raw text, so 4.5 displays as "4.5",
                                // and a missing field shows "0". No rounding or formatting is
                                // applied.
                                val rating = ph.pickFirstStr("avgRating").ifBlank { "0" }
                                Text(
                                    "评分 $rating",
                                    color = Pal.teal,
                                    fontSize = rpxText(26),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.width(rpx(28)))
                                // The order count is read as text the same way, with "0" when
                                // absent.
                                val orders = ph.pickFirstStr("orderCount").ifBlank { "0" }
                                Text(
                                    "累计接单 $orders",
                                    color = Pal.teal,
                                    fontSize = rpxText(26),
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    // 个人简介
                    item {
                        CardBox {
                            InnerTitle("个人简介")
                            // Falls back to a placeholder so the intro card always has body text.
                            val intro = ph.pickFirstStr("intro").ifBlank { "暂无简介" }
                            Text(
                                intro,
                                color = Pal.ink65,
                                fontSize = rpxText(26),
                                modifier = Modifier.padding(top = rpx(8)),
                            )
                        }
                    }

                    // 擅长风格（标签展示）
                    item {
                        CardBox {
                            InnerTitle("擅长风格")
                            // An empty style list shows a "not set" line instead of an empty row.
                            if (styles.isEmpty()) {
                                Text("暂未设置", color = Pal.ink45, fontSize = rpxText(26))
                            } else {
                                Row(verticalAlignment = Alignment.Top) {
                                    // A spacer goes before every tag except the first, so the gaps
                                    // fall only between tags.
                                    styles.forEachIndexed { i, st ->
                                        if (i > 0) Spacer(Modifier.width(rpx(12)))
                                        Text(
                                            st,
                                            color = Pal.ink65,
                                            fontSize = rpxText(24),
                                            modifier = Modifier
                                                .background(Pal.paper, RoundedCornerShape(rpx(999)))
                                                .padding(horizontal = rpx(22), vertical = rpx(10)),
                                        )
                                    }
                                }
                            }
                        }
                    }

                    item { Spacer(Modifier.height(rpx(40))) }
                }
            }
        }
    }
}

/**
 * 摄影师选择弹窗（单选）。
 * 标题、副标题与确认文案可由调用方传入。点击确认后由调用方执行 onConfirm。
 */
@Composable
fun PhotographerPickDialog(
    photographers: List<JsonObject>,
    selectedId: Long,
    busy: Boolean,
    onSelect: (Long) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String = "派单",
    subtitle: String = "请选择负责本单拍摄的摄影师，订单将进入「待拍摄」",
    confirmText: String = "确认派单",
) {
    // The dialog keeps no state. Back presses and outside taps call onDismiss, and the caller
    // decides whether it closes.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(Pal.white, RoundedCornerShape(rpx(24)))
                .padding(rpx(36)),
        ) {
            Text(title, color = Pal.ink, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold)
            Text(
                subtitle,
                color = Pal.ink45,
                fontSize = rpxText(24),
                modifier = Modifier.padding(top = rpx(10)),
            )
            Spacer(Modifier.height(rpx(20)))

            // With no photographers, a hint replaces the list. The confirm button is still drawn
            // and is enabled only by busy and selectedId.
            if (photographers.isEmpty()) {
                EmptyHint("暂无可派单的在职摄影师\n先在「摄影师合作」中添加")
            } else {
                // The height is capped so a long list scrolls inside the dialog while the buttons
                // below stay visible.
                LazyColumn(
                    modifier = Modifier.heightIn(max = rpx(560)),
                    verticalArrangement = Arrangement.spacedBy(rpx(12)),
                ) {
                    items(photographers) { ph ->
                        val pid = ph.pickLong("id")
                        // A row is highlighted when its id equals selectedId. The highlight
                        // changes both the background and the border color.
                        val selected = pid == selectedId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(rpx(108))
                                .background(
                                    if (selected) Pal.paperWarm else Pal.white,
                                    RoundedCornerShape(rpx(14)),
                                )
                                .border(
                                    rpx(2),
                                    if (selected) Pal.brand else Pal.ink08,
                                    RoundedCornerShape(rpx(14)),
                                )
                                .clickable { onSelect(pid) }
                                .padding(horizontal = rpx(24), vertical = rpx(12)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // RoundedCornerShape(50) is a percentage, so the avatar is drawn as a
                            // circle.
                            RemoteImage(
                                url = ph.pickFirstStr("avatar"),
                                size = rpx(72),
                                shape = RoundedCornerShape(50),
                            )
                            Spacer(Modifier.width(rpx(20)))
                            // The text column takes the remaining width, which keeps the selection
                            // marker pinned to the right.
                            Column(Modifier.weight(1f)) {
                                val name = ph.pickFirstStr("name").ifBlank { "未命名" }
                                Text(
                                    name,
                                    color = Pal.ink,
                                    fontSize = rpxText(28),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                val rating = ph.pickFirstStr("avgRating").ifBlank { "0" }
                                Text(
                                    "评分 $rating",
                                    color = Pal.ink45,
                                    fontSize = rpxText(22),
                                    modifier = Modifier.padding(top = rpx(6)),
                                )
                            }
                            // 单选指示
                            Box(
                                modifier = Modifier
                                    .size(rpx(40))
                                    .background(
                                        if (selected) Pal.brand else Pal.paperWarm,
                                        RoundedCornerShape(20),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The check mark shows only on the selected row. Other rows show
                                // just the empty rounded box, whose 20 percent corners give a
                                // rounded square.
                                if (selected) {
                                    Text("✓", color = Pal.onBrand, fontSize = rpxText(20), fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }

            // Buttons are right-aligned, with cancel to the left of confirm.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(24)),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls the same callback as dismissing the dialog.
                Text(
                    "取消",
                    color = Pal.ink45,
                    fontSize = rpxText(26),
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = rpx(24), vertical = rpx(12)),
                )
                // Confirming needs a real selection and no request in progress. For example,
                // busy=false with selectedId=7 is enabled, while busy=true or selectedId=0 is
                // disabled.
                val canConfirm = !busy && selectedId > 0L
                // The button keeps its brand background even when disabled. Only its label changes
                // while busy, and taps are ignored through clickable's enabled flag.
                Text(
                    if (busy) "处理中..." else confirmText,
                    color = Pal.onBrand,
                    fontSize = rpxText(26),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(Pal.brand, RoundedCornerShape(rpx(12)))
                        .clickable(enabled = canConfirm) { onConfirm() }
                        .padding(horizontal = rpx(32), vertical = rpx(16)),
                )
            }
        }
    }
}
