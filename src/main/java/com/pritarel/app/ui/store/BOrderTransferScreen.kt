/*
 * Reads order data and renders the form that moves an order to a partner photo studio as a new
 * order. Small helpers turn an includes value that may be legacy plain text or a JSON array into
 * items, read single JsonObject fields with empty-or-zero defaults, and print numbers without
 * needless decimals. BOrderTransferScreen holds no form state of its own. It asks
 * BOrderTransferViewModel to load the order, sends every edit and picker choice back through view
 * model methods, and redraws from the new state. The package card asks for a partner before it
 * shows packages, and the moved-out items, film and wage previews come from values the view model
 * computes.
 */
package com.pritarel.app.ui.store

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.IncludeItem
import com.pritarel.app.ui.components.*
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 兼容新旧 includes（旧：纯字符串；新：数组(含count)） */
internal fun parseIncludes(raw: String): List<IncludeItem> {
    // Input is trimmed first, so whitespace-only input returns an empty list at the next check.
    // Anything that is not a decodable array ends up as one item whose name is the whole trimmed
    // text.
    val s = raw.trim()
    if (s.isEmpty()) return emptyList()
    if (s.startsWith("[")) {
        // A decode error is swallowed by runCatching, so text like "[相册" falls through to the
        // single-item case below. On success, names are trimmed, a count of zero or less becomes
        // 1, and entries with an empty trimmed name are dropped. For example, [{name:" 相册
        // ",count:0},{name:" ",count:2}] yields only 相册×1.
        runCatching { AppJson.instance.decodeFromString(ListSerializer(IncludeItem.serializer()), s) }
            .getOrNull()?.let { arr ->
                return arr.map { IncludeItem(it.name.trim(), if (it.count > 0) it.count else 1) }
                    .filter { it.name.isNotEmpty() }
            }
    }
    // Legacy plain text becomes a single item with count 1, and separators inside it are not
    // split.
    return listOf(IncludeItem(s, 1))
}

/**
 * Gives the primitive's text, or empty when the key is missing or maps to an object or array. A
 * JSON null has the content "null", so both it and a string literally equal to "null" give empty.
 */
internal fun pickStr(obj: JsonObject, key: String): String =
    (obj[key] as? JsonPrimitive)?.content?.takeIf { it != "null" } ?: ""

/**
 * Parses the primitive's text as a whole Long. Missing keys, non-primitives, fractional text such
 * as "3.5" and JSON null all give 0. A quoted "12" still gives 12, because content drops the
 * quotes.
 */
internal fun pickLongOr0(obj: JsonObject, key: String): Long =
    (obj[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L

/**
 * Whole values print with no decimal part, so 3.0 gives "3". Other values round to two places,
 * then trailing zeros and a dangling point are stripped: 2.5 → "2.50" → "2.5", and 2.999 → "3.00"
 * → "3." → "3". The format uses the default locale.
 */
internal fun fmtNum(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString()
    else "%.2f".format(v).trimEnd('0').trimEnd('.')

@Composable
fun BOrderTransferScreen(orderId: Long, entryUid: Long) {
    // The key includes entryUid, so each distinct entryUid gets its own view model instance within
    // the owner rather than sharing one.
    val vm: BOrderTransferViewModel = viewModel(key = "b-order-transfer-$entryUid")
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val ctx = LocalContext.current
    // Remembered per context, so the same lambda instance is handed to submit across
    // recompositions.
    val toast: (String) -> Unit = remember(ctx) {
        { msg: String -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    // Runs on first composition and again only when orderId changes, so state-driven
    // recompositions do not reload.
    LaunchedEffect(orderId) { vm.load(orderId) }

    PageScaffold(title = "互传订单", showBack = true, onBack = { navigator.pop() }) {
        // Branch order matters: the loading flag wins over an error message, and the form is built
        // only once an order is present.
        when {
            state.loading -> EmptyHint("加载中...")
            state.loadError.isNotEmpty() -> EmptyHint(state.loadError)
            state.order == null -> EmptyHint("订单不存在")
            else -> {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = rpx(28))) {
                            // 目标摄影店
                            CardBox {
                                InnerTitle("目标摄影店")
                                Text(
                                    text = "在原订单基础上，于对方摄影店生成新订单（状态为待派单）",
                                    color = Pal.Ink45,
                                    fontSize = rpxText(22)
                                )
                                if (state.partners.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(rpx(14)))
                                    // Uses the same text format as valueLabel below, so the closed
                                    // field reads exactly like the chosen option.
                                    val labels = state.partners.map {
                                        "${it.name}（${it.contact.ifBlank { "-" }} / ${it.phone.ifBlank { "-" }}）"
                                    }
                                    // index is -1 and valueLabel is empty when no partner matches
                                    // selectedPartnerId. onSelected maps the picked position back
                                    // to that partner's storeBId.
                                    PickerField(
                                        options = labels,
                                        index = state.partners.indexOfFirst { it.storeBId == state.selectedPartnerId },
                                        valueLabel = state.partners.find {
                                            it.storeBId == state.selectedPartnerId
                                        }?.let { s ->
                                            "${s.name}（${s.contact.ifBlank { "-" }} / ${s.phone.ifBlank { "-" }}）"
                                        } ?: "",
                                        onSelected = { i -> vm.selectPartner(state.partners[i].storeBId) },
                                        placeholder = "请选择合作摄影店"
                                    )
                                } else {
                                    // With no partners, this hint replaces the picker, and the
                                    // submit button below stays disabled.
                                    Text(
                                        text = "暂无已合作的摄影店。请先在「店铺合作」中与对方建立合作关系后再互传。",
                                        modifier = Modifier.padding(top = rpx(16)),
                                        color = Pal.Amber,
                                        fontSize = rpxText(24)
                                    )
                                }
                            }

                            // 顾客信息
                            CardBox(modifier = Modifier.padding(top = rpx(20))) {
                                InnerTitle("顾客信息")
                                SimpleTextField(
                                    value = state.customerName,
                                    placeholder = "顾客姓名",
                                    onValueChange = { vm.setCustomerName(it) }
                                )
                                SimpleTextField(
                                    value = state.customerPhone,
                                    placeholder = "顾客电话",
                                    keyboardType = KeyboardType.Phone,
                                    modifier = Modifier.padding(top = rpx(16)),
                                    onValueChange = { vm.setCustomerPhone(it) }
                                )
                                SimpleTextField(
                                    value = state.customerWechat,
                                    placeholder = "顾客微信（选填）",
                                    modifier = Modifier.padding(top = rpx(16)),
                                    onValueChange = { vm.setCustomerWechat(it) }
                                )
                                SimpleTextField(
                                    value = state.customerBackupPhone,
                                    placeholder = "备用电话（选填）",
                                    keyboardType = KeyboardType.Phone,
                                    modifier = Modifier.padding(top = rpx(16)),
                                    onValueChange = { vm.setBackupPhone(it) }
                                )
                            }

                            // 目标店套餐（对方店的套餐 + 底片超出禁选）
                            CardBox(modifier = Modifier.padding(top = rpx(20))) {
                                InnerTitle("目标店套餐")
                                // The cases are checked in order: no partner chosen (id 0 or
                                // less), packages still loading, packages available, and otherwise
                                // the partner lists none.
                                when {
                                    state.selectedPartnerId <= 0L -> Text(
                                        text = "请先选择目标摄影店",
                                        color = Pal.Ink45, fontSize = rpxText(24)
                                    )
                                    state.loadingPackages -> Text(
                                        text = "套餐加载中...",
                                        color = Pal.Ink45, fontSize = rpxText(24)
                                    )
                                    state.packages.isNotEmpty() -> {
                                        // 套餐选项：底片超出原订单余量的禁用并注明
                                        val pkgLabels = state.packages.map { pk ->
                                            val price = Format.money(pk.price ?: 0.0)
                                            // pkgDisabled only adds a suffix here; the package
                                            // stays in the option list passed to the picker.
                                            val mark = if (vm.pkgDisabled(pk)) " · 底片超出不可选" else ""
                                            "${pk.name}（$price）$mark"
                                        }
                                        // This is -1 when selectedPkgId matches none of the loaded
                                        // packages, and the picker then gets an empty valueLabel.
                                        val selIdx = state.packages.indexOfFirst { it.id == state.selectedPkgId }
                                        // Taken from state rather than looked up by selIdx, so the
                                        // label and the item picker follow whatever package the
                                        // view model holds.
                                        val selectedPkg = state.selectedPkg
                                        PickerField(
                                            options = pkgLabels,
                                            index = selIdx,
                                            valueLabel = selectedPkg?.let { pk ->
                                                "${pk.name}（${Format.money(pk.price ?: 0.0)}）"
                                            } ?: "",
                                            onSelected = { i -> vm.selectPkg(state.packages[i].id) },
                                            placeholder = "选择目标店的套餐"
                                        )

                                        Text(
                                            text = "底片数超过原订单的套餐不可选；底片数与原订单一致 → 互传后原订单不能再派单，少于 → 剩余底片可继续派单。",
                                            modifier = Modifier.padding(top = rpx(10)),
                                            color = Pal.Ink45, fontSize = rpxText(20)
                                        )

                                        // 套餐内容
                                        if (selectedPkg != null && selectedPkg.items.isNotEmpty()) {
                                            Text(
                                                text = "套餐内容",
                                                modifier = Modifier.padding(top = rpx(16)),
                                                color = Pal.Ink45, fontSize = rpxText(24)
                                            )
                                            // Captured once, so onSelected indexes the same list
                                            // that built the labels.
                                            val items = selectedPkg.items
                                            val itemLabels = items.map {
                                                val tag = "${it.name}（${Format.money(it.price ?: 0.0)}）"
                                                // Items follow the same rule as packages: a disabled
                                                // item is listed with a suffix rather than removed.
                                                if (vm.itemDisabled(it)) "$tag · 底片超出不可选" else tag
                                            }
                                            PickerField(
                                                options = itemLabels,
                                                index = items.indexOfFirst { it.id == state.selectedPkgItemId },
                                                valueLabel = items.find { it.id == state.selectedPkgItemId }
                                                    ?.let { "${it.name}（${Format.money(it.price ?: 0.0)}）" } ?: "",
                                                onSelected = { i -> vm.selectPkgItem(items[i].id) },
                                                placeholder = "选择该套餐的具体内容"
                                            )
                                        }
                                    }
                                    else -> Text(
                                        text = "该店暂无上架套餐",
                                        color = Pal.Ink45, fontSize = rpxText(24)
                                    )
                                }
                            }

                            // 转出内容（目标套餐内容）
                            if (state.outItems.isNotEmpty()) {
                                // Shown only when the view model has produced items to move out;
                                // each chip shows a name and its count.
                                CardBox(modifier = Modifier.padding(top = rpx(20))) {
                                    InnerTitle("转出内容（目标套餐）")
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        state.outItems.forEach {
                                            Text(
                                                text = "${it.name} ×${it.count}",
                                                modifier = Modifier
                                                    .padding(bottom = rpx(8))
                                                    .background(Pal.Paper, RoundedCornerShape(rpx(999)))
                                                    .padding(horizontal = rpx(18), vertical = rpx(8)),
                                                color = Pal.Ink,
                                                fontSize = rpxText(22)
                                            )
                                        }
                                    }
                                    // An empty remainder means all content moves out. Otherwise
                                    // items are joined with 、, for example 相册×1、精修×10.
                                    val remainText = if (state.remainItems.isEmpty()) "无（内容全部转出）"
                                    else state.remainItems.joinToString("、") { "${it.name}×${it.count}" }
                                    Text(
                                        text = "转出后原订单剩余：$remainText",
                                        modifier = Modifier.padding(top = rpx(12)),
                                        color = Pal.Ink65, fontSize = rpxText(22)
                                    )
                                    // This line appears only when the source order has film. With
                                    // srcFilm 30 and outFilm 20 it reads 10 left, and when
                                    // exhaustedPreview is set it switches to the amber warning
                                    // text instead.
                                    if (state.srcFilm > 0) {
                                        Text(
                                            text = if (state.exhaustedPreview) "底片已全部转出：原订单不能再派单"
                                                   else "底片还剩 ${state.srcFilm - state.outFilm} 张，原订单可继续派单",
                                            modifier = Modifier.padding(top = rpx(8)),
                                            color = if (state.exhaustedPreview) Pal.Amber else Pal.Teal,
                                            fontSize = rpxText(22)
                                        )
                                    }
                                }
                            }

                            // 金额与工资
                            CardBox(modifier = Modifier.padding(top = rpx(20))) {
                                InnerTitle("金额与工资")
                                Row(
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "金额 ¥",
                                        color = Pal.Ink45, fontSize = rpxText(26)
                                    )
                                    // The amount stays raw text in state, and nothing is parsed or
                                    // checked while typing.
                                    SimpleTextField(
                                        value = state.amount,
                                        placeholder = "新订单金额",
                                        keyboardType = KeyboardType.Decimal,
                                        onValueChange = { vm.setAmount(it) }
                                    )
                                }
                                // The wage field and the remaining-wage line appear only when
                                // something is being moved out.
                                if (state.outItems.isNotEmpty()) {
                                    Row(
                                        modifier = Modifier
                                            .padding(top = rpx(16)),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "转出工资 ¥",
                                            color = Pal.Ink45, fontSize = rpxText(26)
                                        )
                                        SimpleTextField(
                                            value = state.settle,
                                            placeholder = "摄影师工资",
                                            keyboardType = KeyboardType.Decimal,
                                            onValueChange = { vm.setSettle(it) }
                                        )
                                    }
                                    // Settle text that fails to parse counts as 0, and the result
                                    // is floored at 0. With origSettle 200, "80" gives 120, "abc"
                                    // gives 200 and "300" gives 0. This is display only and does
                                    // not change state.
                                    val left = (state.origSettle - (state.settle.toDoubleOrNull() ?: 0.0)).coerceAtLeast(0.0)
                                    Text(
                                        text = "原订单工资 ${Format.money(state.origSettle)}，转出后原订单剩余 ${Format.money(left)}",
                                        modifier = Modifier.padding(top = rpx(8)),
                                        color = Pal.Ink45, fontSize = rpxText(20)
                                    )
                                }
                            }

                            // 备注
                            CardBox(modifier = Modifier.padding(top = rpx(20))) {
                                InnerTitle("备注（选填）")
                                SimpleTextField(
                                    value = state.remark,
                                    placeholder = "互传订单备注",
                                    onValueChange = { vm.setRemark(it) },
                                    singleLine = false
                                )
                            }

                            // Enabled only while not submitting and when at least one partner
                            // exists; whether a partner or package is selected is not part of this
                            // condition. submit receives the toast for messages and a callback
                            // that pops this screen.
                            PrimaryButton(
                                text = if (state.submitting) "互传中..." else "确认互传",
                                modifier = Modifier.padding(top = rpx(28)),
                                enabled = !state.submitting && state.partners.isNotEmpty(),
                                onClick = {
                                    vm.submit(orderId, toast) { navigator.pop() }
                                }
                            )
                            Spacer(modifier = Modifier.height(rpx(30)))
                        }
            }
        }
    }
}
