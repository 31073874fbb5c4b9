/*
 * Renders one store order in detail and acts on it. The screen loads the order through a view
 * model and collects its state. It then shows a header card, the shooting locations, the transfer
 * records and the action buttons allowed by the order status. Three local flags open a bypass
 * input dialog and two photographer pickers, which are drawn after the scaffold. Each action calls
 * a view-model method and passes in the toast lambda. Dispatch and reassign also pass a callback
 * that closes their picker. The copy helpers turn the order, including its locations, into
 * multi-line clipboard text.
 */
package com.pritarel.app.ui.store

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 店铺B订单详情：订单信息、拍摄点位、互传流水，以及派单 / 改派 / 互传 / 免补传放行操作。 */
@Composable
fun BOrderDetailScreen(orderId: Long, entryUid: Long) {
    // Within one ViewModelStoreOwner, the same key returns the same instance. Two different
    // entryUid values therefore get separate state even for the same orderId.
    val model: BOrderDetailViewModel = viewModel(key = "b-order-detail-$entryUid")   // 按入口隔离 VM
    // Every new emission from state recomposes the screen. Loading, error, detail, transfers, busy
    // and picker data all come from this one object.
    val state by model.state.collectAsState()   // 详情 + 流水 + 候选摄影师
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    var showBypassDialog by remember { mutableStateOf(false) }   // 免补传放行弹窗
    var showDispatchPicker by remember { mutableStateOf(false) }   // 派单：选摄影师
    var showReassignPicker by remember { mutableStateOf(false) }   // 改派：选摄影师（待拍摄 / 已到达）

    // 拉取订单详情。
    LaunchedEffect(orderId) { model.load(orderId) }

    // remember(context) keeps one lambda instance across recompositions while the context is
    // unchanged. The same callback object is then handed to each model call.
    val toast: (String) -> Unit = remember(context) {
        { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }

    PageScaffold("", true, { navigator.pop() }, false) {
        // Branches are checked in order, so a non-empty loadError stays hidden while loading is
        // true. For example, loading=true with an error shows the loading hint.
        when {
            state.loading -> EmptyHint("")
            state.loadError.isNotEmpty() -> EmptyHint(state.loadError)
            state.detail?.order == null -> EmptyHint("")
            else -> Column(modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(horizontal = rpx(28))) {
                // The `!!` cannot fail here, because the previous branch already handled a null
                // detail or order in the same state snapshot.
                val o = state.detail?.order!!

                // 头：订单号 + 状态 + 复制 + 套餐。
                CardBox {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(o.orderNo, modifier = Modifier.weight(1f),
                            fontSize = rpxText(24), color = Pal.ink45)
                        StatusTag(o.status, Format.statusText(o.status))
                        CopyOrderChip(modifier = Modifier.padding(start = rpx(14))) {
                            copyOrder(context, o, toast)
                        }
                    }
                    // Name and item are joined with no separator. For example, "Studio" and "Full"
                    // become "StudioFull". Two blank values give an empty text line.
                    val packageText = buildString {
                        if (o.packageName.isNotBlank()) append(o.packageName)
                        if (o.packageItemName.isNotBlank()) append(o.packageItemName)
                    }
                    Text(packageText, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold, color = Pal.ink,
                        modifier = Modifier.padding(top = rpx(14)))
                    // Rows without an explicit guard still disappear when blank, because InfoRow
                    // checks the value itself.
                    InfoRow("", o.customerName)
                    InfoRow("", o.customerPhone)
                    if (o.customerWechat.isNotBlank()) InfoRow("", o.customerWechat)
                    if (o.customerBackupPhone.isNotBlank()) InfoRow("", o.customerBackupPhone)
                    InfoRow("", o.shootTime)
                    InfoRow("", "${Format.money(o.amount)}")
                    if (o.remark.isNotBlank()) InfoRow("", o.remark)
                    if (o.sourceStoreName.isNotBlank()) InfoRow("", o.sourceStoreName)
                }

                // 拍摄点位（支持多地点）。
                val locations = runCatching {
                    // shootLocations wins and shootLocation is used only when the first is null.
                    // runCatching turns any failure into an empty list. Array elements that are
                    // not objects are dropped, so [obj, "x", obj] yields two points.
                    val raw = o.shootLocations ?: o.shootLocation
                    when (raw) {
                        is JsonArray -> raw.mapNotNull { it as? JsonObject }
                        is JsonObject -> listOf(raw)
                        else -> emptyList()
                    }
                }.getOrDefault(emptyList())
                // The whole card is skipped when no location object survives the filtering.
                if (locations.isNotEmpty()) CardBox {
                    InnerTitle("")
                    locations.forEach { m ->
                        val name = m["name"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
                        val address = m["address"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
                        val addr = if (address.isNotBlank()) "$address" else ""
                        // 有坐标的地点点开位置预览
                        val lat = (m["lat"] as? JsonPrimitive)?.content?.toDoubleOrNull()
                        val lng = (m["lng"] as? JsonPrimitive)?.content?.toDoubleOrNull()
                        // The click is enabled only when both coordinates parsed, which keeps the
                        // `!!` in the handler from meeting null.
                        Text("$name$addr", modifier = Modifier
                            .clickable(enabled = lat != null && lng != null) { navigator.push(Route.LocationPreview(name, lat!!, lng!!)) }
                            .padding(vertical = rpx(8)),
                            fontSize = rpxText(26), color = Pal.ink65)
                    }
                }

                // 互传流水（摘要 + 时间）。
                CardBox {
                    InnerTitle("")
                    // With an empty list, a placeholder line is shown in place of the rows.
                    if (state.transfers.isEmpty()) {
                        Text("暂无互传记录", fontSize = rpxText(24), color = Pal.ink45)
                    } else {
                        state.transfers.forEach { t ->
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = rpx(10)),
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(t.summary, fontSize = rpxText(26), color = Pal.ink)
                                    Text(t.createdAt, fontSize = rpxText(22), color = Pal.ink45)
                                }
                                // The row action passes only orderId and the toast lambda to
                                // revokeTransfer. The record t is not passed.
                                Text("",
                                    modifier = Modifier.clickable { model.revokeTransfer(orderId, toast) },
                                    fontSize = rpxText(24), color = Pal.amber)
                            }
                        }
                    }
                }

                // 操作：派单 / 改派 / 互传 / 免补传放行。
                CardBox {
                    InnerTitle("")
                    // Dispatch is offered only in pending_dispatch. transferExhausted equal to 1
                    // replaces the button with a warning, and any other value shows the button.
                    if (o.status == "pending_dispatch") {
                        if (o.transferExhausted == 1) {
                            Text("订单内容已全部互传给合作店，不能再派单；如需继续拍摄请先新建订单",
                                modifier = Modifier.padding(bottom = rpx(16)),
                                fontSize = rpxText(22), color = Pal.amber)
                        } else {
                            PrimaryButton(if (state.busy) "" else "", enabled = !state.busy) {
                                // Clearing the selection before loading keeps the picker from
                                // opening with an id chosen in an earlier session.
                                model.selectPhotographer(0L)
                                model.loadPhotographers()
                                showDispatchPicker = true
                            }
                            Spacer(Modifier.height(rpx(16)))
                        }
                    }
                    // These statuses never overlap pending_dispatch, so at most one of dispatch
                    // and reassign appears.
                    if (o.status == "pending_shoot" || o.status == "arrived") {
                        PrimaryButton(if (state.busy) "" else "", enabled = !state.busy) {
                            model.selectPhotographer(0L)
                            model.loadPhotographers()
                            showReassignPicker = true
                        }
                        Spacer(Modifier.height(rpx(16)))
                    }
                    // Transfers are edited on a separate route keyed by the order id and are not
                    // handled inline here.
                    if (o.canTransfer) {
                        OutlineButton("") {
                            navigator.push(Route.BOrderTransfer(orderId))
                        }
                        Spacer(Modifier.height(rpx(16)))
                    }
                    // This button shows in every status and is never disabled. Only its label
                    // follows busy.
                    OutlineButton(if (!state.busy) "" else "") {
                        showBypassDialog = true
                    }
                }
                Spacer(Modifier.height(rpx(30)))
            }
        }
    }

    // The dialogs sit outside the scaffold content, so they overlay the page whatever branch the
    // when chose.
    if (showBypassDialog) {
        ModalInput("",
            "该操作将把订单放行到「待选片」并清除待补传标记，原因会记入操作日志作为纠纷处理凭证，请谨慎操作。",
            "请填写免证据确认原因（必填），如：照片已丢失 / 网络长期不可用",
            { reason ->
                showBypassDialog = false
                // The flag is cleared before the request is sent, so this dialog closes at once.
                // Dispatch and reassign instead close through a callback given to the model.
                model.bypassPendingPhotos(orderId, reason, toast)
            },
            { showBypassDialog = false },
            true, "", "")
    }

    // selectedPhotographerId is read from state when confirm runs, so it reflects the latest
    // selectPhotographer call. Cancel only clears the flag.
    if (showDispatchPicker) {
        PhotographerPickDialog(state.photographers, state.selectedPhotographerId, state.busy,
            { id -> model.selectPhotographer(id) },
            { model.dispatch(orderId, state.selectedPhotographerId, { showDispatchPicker = false }, toast) },
            { showDispatchPicker = false })
    }

    // Reassign uses the same picker flow as dispatch but adds the extra dialog texts.
    if (showReassignPicker) {
        PhotographerPickDialog(state.photographers, state.selectedPhotographerId, state.busy,
            { id -> model.selectPhotographer(id) },
            { model.reassign(orderId, state.selectedPhotographerId, { showReassignPicker = false }, toast) },
            { showReassignPicker = false },
            "",
            "订单将改由新选择的摄影师负责，原摄影师与顾客都会收到通知",
            "")
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // isBlank also treats whitespace-only values as empty, so "  " renders nothing.
    if (value.isBlank()) return   // 空字段整行不渲染。
    // The label keeps a fixed 150 rpx width and the value takes the remaining space.
    Row(modifier = Modifier.padding(top = rpx(10))) {   // 左标签 + 右值
        Text(label, modifier = Modifier.width(rpx(150)), fontSize = rpxText(24), color = Pal.ink45)
        Text(value, modifier = Modifier.weight(1f), fontSize = rpxText(26), color = Pal.ink)
    }
}

/** 复制订单信息的小按钮。 */
@Composable
private fun CopyOrderChip(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A 999 rpx corner radius makes a pill. The padding comes after clickable, so it is part of
    // the touch area.
    Box(modifier = modifier
        .border(rpx(1), Pal.ink30, RoundedCornerShape(rpx(999)))
        .clickable(onClick = onClick)
        .padding(horizontal = rpx(20), vertical = rpx(8))
    ) {
        Text("", fontSize = rpxText(22), color = Pal.ink65)
    }
}

/** 把订单关键信息逐行复制到剪贴板。 */
private fun copyOrder(context: Context, order: OrderItem, onToast: (String) -> Unit) {
    // Unlike the header, packageName is used even when blank. The two parts are joined without a
    // separator.
    val packageText = if (order.packageItemName.isNotBlank())
        "${order.packageName}${order.packageItemName}" else order.packageName
    // There are always nine lines joined by newlines. Blank fields still leave empty lines, so
    // each field keeps its position.
    val text = listOf(
        "${order.orderNo}",
        "${order.storeAName}",
        "${order.shootTime}",
        "${locationText(order)}",
        "$packageText",
        "${order.customerName}",
        "${order.customerPhone}",
        "${Format.money(order.amount)}",
        "${order.remark}"
    ).joinToString("\n")
    // The clip is labeled "order" and replaces whatever the primary clip held before.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("order", text))
    onToast("订单信息已复制")
}

/**
 * Blank parts are dropped before joining with a space. For example, name "Park" with address
 * "North Gate" gives "Park North Gate", and name only gives "Park".
 */
private fun singleLocationText(point: JsonObject): String {
    val name = point["name"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
    val address = point["address"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
    return listOf(name, address).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * The source order and failure handling match the screen's location list. Array points are joined
 * with " / ", and a point with both fields blank leaves an empty segment, as in "Park /  / Lake".
 */
private fun locationText(order: OrderItem): String = runCatching {
    val raw = order.shootLocations ?: order.shootLocation
    when (raw) {
        is JsonArray ->
            raw.mapNotNull { it as? JsonObject }.joinToString(" / ") { singleLocationText(it) }
        is JsonObject -> singleLocationText(raw)
        else -> ""
    }
}.getOrDefault("")
