/*
 * Shows a list of approval requests and lets the user act on them. When the screen first appears,
 * and whenever the route's list path changes, it asks BApprovalsViewModel to load the items. It
 * then shows one of four things: a loading hint, the load error, an empty hint, or one card per
 * item, all taken from the view model's state flow. Each card prints up to seven short primitive
 * fields. If the item's status is not terminal, the card also offers approve and reject actions.
 * Approve calls act at once, while reject first opens a dialog to collect a reason.
 */
package com.pritarel.app.ui.store

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

import kotlinx.serialization.json.JsonPrimitive

/** B 端审批公共页：列表展示申请，待处理项可通过或驳回（可填原因），终态只读 */
@Composable
fun BApprovalsScreen(cfg: Route.BApprovals, entryUid: Long) {
    // The key includes entryUid, so each entry gets its own view model instance and its list state
    // is not shared with other entries.
    val model: BApprovalsViewModel = viewModel(key = "b-approvals-$entryUid")
    val state by model.state.collectAsState()
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current
    // rejectId also controls the reject dialog: a non-null value opens the dialog for that item,
    // and null closes it. rejectReason keeps its text between openings until a confirm clears it.
    var rejectId by remember { mutableStateOf<Long?>(null) }
    var rejectReason by remember { mutableStateOf("") }
    // act receives this callback so the view model can report outcomes through the current
    // Context.
    val toast: (String) -> Unit = { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }

    // Because the effect is keyed on listPath, the list reloads only when that path changes, not
    // on every recomposition.
    LaunchedEffect(cfg.listPath) { model.load(cfg.listPath) }

    PageScaffold(cfg.title, true, { nav.pop() }, false) {
        // The order of these checks matters. Loading takes priority over a stale error, and an
        // error takes priority over an empty list, so the empty hint appears only when neither
        // loading nor an error is reported.
        when {
            state.loading -> EmptyHint("")
            state.loadError.isNotEmpty() -> EmptyHint(state.loadError)
            state.list.isEmpty() -> EmptyHint("暂无待处理的申请")
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = rpx(28)),
                verticalArrangement = Arrangement.spacedBy(rpx(20)),
            ) {
                items(state.list) { map ->
                    val id = (map[""] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L
                    val status = map["status"].asStringOrNull()?.trim().orEmpty()
                    // Items with any of these statuses get no action row. The status is trimmed
                    // but compared case-sensitively, so "approved " matches while "Approved" does
                    // not.
                    val terminal = status in setOf("approved", "rejected", "agreed", "accepted", "done", "completed")
                    CardBox {
                        // 展示扁平字段（隐藏 id 类字段，最多 7 项）；名称加粗，状态用次要色
                        var shown = 0
                        // shown counts only the fields actually rendered. forEach cannot break, so
                        // once the count reaches seven, every later entry is skipped one by one.
                        // Fields appear in the map's iteration order.
                        map.forEach { (k, el) ->
                            if (shown >= 7) return@forEach
                            // Entries with these keys are never rendered.
                            if (k in setOf("", "storeBId", "packageId", "photographerId", "orderBId")) return@forEach
                            val text = el.asStringOrNull()?.trim().orEmpty()
                            // Blank values, the literal "null" and values longer than 60
                            // characters are skipped without counting toward the seven. For
                            // example, a 61-character content field frees its slot for the next
                            // field.
                            if (text.isEmpty() || text == "null" || text.length > 60) return@forEach
                            if (el !is JsonPrimitive) return@forEach
                            // Listed keys get a fixed label. Any other key uses the raw key itself
                            // as the label. The label and value are joined with no separator.
                            val label = when (k) {
                                "shootTime" -> ""
                                "rejectReason" -> ""
                                "amount" -> ""
                                "orderNo" -> ""
                                "reason" -> ""
                                "status" -> ""
                                "fromStoreName" -> ""
                                "locationName" -> ""
                                "name" -> ""
                                "reply" -> ""
                                "photographerName" -> ""
                                "createdAt" -> ""
                                "customerName" -> ""
                                "packageName" -> ""
                                "content" -> ""
                                "toStoreName" -> ""
                                else -> k
                            }
                            val isStatus = k == "status"
                            val bold = k == "name" || k == "customerName"
                            Text(
                                "$label$text",
                                modifier = Modifier.padding(vertical = rpx(4)),
                                color = if (isStatus) Pal.ink65 else Pal.ink,
                                fontSize = rpxText(24),
                                fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            shown++
                        }
                        if (!terminal) {
                            // Arrangement.End packs the row to the right but keeps the declared
                            // order, so reject sits left of approve.
                            Row(Modifier.fillMaxWidth().padding(top = rpx(16)), horizontalArrangement = Arrangement.End) {
                                // 驳回先弹窗填写原因，通过直接提交
                                Text("", modifier = Modifier.clickable { rejectId = id }.padding(horizontal = rpx(20), vertical = rpx(10)), color = Pal.amber, fontSize = rpxText(26))
                                // Approve goes out immediately, with no dialog and no reason text.
                                Text("", modifier = Modifier.background(Pal.brand, RoundedCornerShape(rpx(12))).clickable { model.act(id, true, cfg.approvePath, cfg.rejectPath, "", toast) }.padding(horizontal = rpx(28), vertical = rpx(10)), color = Pal.onBrand, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                // This trailing spacer keeps the last card from sitting flush against the bottom
                // of the list.
                item { Spacer(Modifier.height(rpx(20))) }
            }
        }
    }

    // The dialog sits outside PageScaffold, so it shows whichever list state is currently
    // displayed.
    if (rejectId != null) {
        // Dismissing only clears rejectId, so any reason already typed is still there the next
        // time the dialog opens.
        Dialog(onDismissRequest = { rejectId = null }) {
            Column(modifier = Modifier.background(Pal.white, RoundedCornerShape(rpx(24))).padding(rpx(36))) {
                Text("", color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                Box(modifier = Modifier.fillMaxWidth().padding(top = rpx(20)).background(Pal.paper, RoundedCornerShape(rpx(16))).padding(rpx(20))) {
                    // take(100) caps the reason at 100 characters. Pasting 150 characters keeps
                    // the first 100.
                    BasicTextField(value = rejectReason, onValueChange = { rejectReason = it.take(100) }, textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)), cursorBrush = SolidColor(Pal.ink), decorationBox = { inner ->
                        if (rejectReason.isEmpty()) Text("", color = Pal.ink30, fontSize = rpxText(26))
                        inner()
                    })
                }
                Row(Modifier.fillMaxWidth().padding(top = rpx(24)), horizontalArrangement = Arrangement.End) {
                    // Cancel behaves like dismiss: it closes the dialog and keeps the typed
                    // reason.
                    Text("", modifier = Modifier.clickable { rejectId = null }.padding(horizontal = rpx(24), vertical = rpx(12)), color = Pal.ink45, fontSize = rpxText(26))
                    Text("", modifier = Modifier.background(Pal.amber, RoundedCornerShape(rpx(12))).clickable {
                        // The id is captured before rejectId is cleared, so the dialog closes
                        // before submission. The reason is sent as typed, which may be empty, and
                        // is reset afterwards.
                        rejectId?.let { id ->
                            rejectId = null
                            model.act(id, false, cfg.approvePath, cfg.rejectPath, rejectReason, toast)
                            rejectReason = ""
                        }
                    }.padding(horizontal = rpx(28), vertical = rpx(12)), color = Pal.onBrand, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
