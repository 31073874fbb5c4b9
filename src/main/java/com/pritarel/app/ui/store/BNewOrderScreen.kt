/*
 * Renders the form for creating a new order in the B-side store: paste-and-recognize, customer
 * details, package and package item, shooting locations, date and time, payment method, remark,
 * and submit. BNewOrderScreen keeps no state of its own. It collects BNewOrderViewModel.state and
 * sends every edit back through a vm setter, so each change comes back as new state and redraws
 * the form. On entry it loads data and the remembered store names. The submit button is disabled
 * while state.submitting is true, and after a successful submit the store name is saved with
 * StoreNameMemory before the navigator pops. PayChip and FieldBubble are private visual helpers
 * used only by this screen.
 */
package com.pritarel.app.ui.store

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.ReqDot
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 行业B · 新增订单。
 *
 *  1) 粘贴识别（一键识别 / AI 识别）；
 *  2) 顾客信息（来源店名，可点选最近记忆 + 姓名/手机/微信/备用手机）；
 *  3) 套餐及套餐内容；无上架套餐时提示去网页后台；
 *  4) 拍摄地点（取自所选套餐，点选，最多 locationLimit 个）；
 *  5) 拍摄时间（日期/时间拆分） + 收款方式（wechat/credit） + 备注；
 *  6) 提交；成功后记住来源店名 → 返回上一页。
 */
@Composable
fun BNewOrderScreen(entryUid: Long) {
    // The key includes entryUid, so each uid gets its own view model in the current
    // ViewModelStoreOwner, while coming back with the same uid reuses the existing instance and
    // its state.
    val vm: BNewOrderViewModel = viewModel(key = "b-new-order-$entryUid")
    // Because this is a delegated State read, each access returns the latest value, including
    // inside callbacks such as onDone at submit time.
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val ctx = LocalContext.current
    // Wrapping Toast in a lambda lets the view model report messages without holding a Context; it
    // is passed to both recognize calls and to submit.
    val toast: (String) -> Unit = { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }

    // 进入即加载；同时读取最近来源店名记忆
    LaunchedEffect(Unit) {
        // Keyed on Unit, this block runs once each time the screen enters composition, not on
        // recomposition; load() is called first, then the recent names are read from
        // StoreNameMemory with the current Context.
        vm.load()
        vm.setRecentNames(StoreNameMemory.load(ctx))
    }

    // The back action pops the navigator, the same call used after a successful submit.
    PageScaffold("新增订单", true, { navigator.pop() }) {
        // Branch order matters: loading wins over an error, and the form appears only when loading
        // is false and loadError is empty.
        when {
            state.loading -> EmptyHint("加载中...")
            state.loadError.isNotEmpty() -> EmptyHint(state.loadError)
            else -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rpx(28)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ---------- 1. 粘贴识别 ----------
                CardBox {
                    InnerTitle("粘贴识别（选填）")
                    Text(
                        "粘贴顾客发来的信息后一键识别，例如：李小美 13812345678 8月30日 14点 星光妆造店 微信：wxid_abc",
                        color = Pal.ink45, fontSize = rpxText(22)
                    )
                    FieldBubble(Modifier.padding(top = rpx(16))) {
                        // take(500) silently cuts longer pasted text before it reaches the view
                        // model, so recognition never sees more than 500 characters.
                        SimpleTextField(
                            value = state.pasteText,
                            placeholder = "在此粘贴顾客信息文本",
                            onValueChange = { vm.setPasteText(it.take(500)) },
                            singleLine = false,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = rpx(96))
                        )
                    }
                    // With aiHint false only the machine button is shown; when true, both buttons
                    // share the row with weight 1 each, followed by a hint line.
                    if (!state.aiHint) {
                        OutlineButton("一键识别", onClick = { vm.recognizeMachine(toast) }, modifier = Modifier.padding(top = rpx(18)))
                    } else {
                        Row(
                            modifier = Modifier.padding(top = rpx(18)),
                            horizontalArrangement = Arrangement.spacedBy(rpx(16)),
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlineButton("一键识别", onClick = { vm.recognizeMachine(toast) }, modifier = Modifier.weight(1f))
                            // Only the label reflects state.recognizing; the button is not
                            // disabled here, so whether a repeat tap is ignored depends on
                            // recognizeAi.
                            OutlineButton(
                                if (state.recognizing) "AI 识别中..." else "AI 识别",
                                onClick = { vm.recognizeAi(toast) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        Text(
                            "识别错误？试试「AI 识别」",
                            color = Pal.ink30, fontSize = rpxText(20),
                            modifier = Modifier.padding(top = rpx(12))
                        )
                    }
                }

                // ---------- 2. 顾客信息 ----------
                CardBox(Modifier.padding(top = rpx(20))) {
                    InnerTitle("顾客信息")
                    Text(
                        "不经过妆造店，由本店直接为顾客创建订单；顾客凭手机号查单",
                        color = Pal.ink45, fontSize = rpxText(22)
                    )
                    // 来源店名（必填），可直接填、也可点选最近
                    FieldBubble(Modifier.padding(top = rpx(16)), "来源店名", true) {
                        // Typed input is capped at 30 characters before it is stored.
                        SimpleTextField(
                            value = state.storeAName,
                            placeholder = "可自定义，如为顾客直填「顾客直单」",
                            onValueChange = { vm.setStoreAName(it.take(30)) }
                        )
                    }
                    // The chip row appears only when the remembered list is non-empty; FlowRow
                    // wraps chips onto new lines when they overflow the width.
                    if (state.recentStoreNames.isNotEmpty()) {
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = rpx(12)),
                            horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                            verticalArrangement = Arrangement.spacedBy(rpx(12))
                        ) {
                            // Tapping a chip replaces the whole store name field with that
                            // remembered name rather than appending to it.
                            state.recentStoreNames.forEach { nm ->
                                Text(
                                    nm,
                                    color = Pal.ink65, fontSize = rpxText(22),
                                    modifier = Modifier
                                        .background(Pal.ink06, RoundedCornerShape(rpx(999)))
                                        .clickable { vm.setStoreAName(nm) }
                                        .padding(horizontal = rpx(18), vertical = rpx(8))
                                )
                            }
                        }
                    }
                    FieldBubble(Modifier.padding(top = rpx(12)), "顾客姓名", true) {
                        // Names are capped at 20 characters.
                        SimpleTextField(
                            value = state.customerName,
                            placeholder = "请输入顾客姓名",
                            onValueChange = { vm.setCustomerName(it.take(20)) }
                        )
                    }
                    FieldBubble(Modifier.padding(top = rpx(12)), "顾客手机号", true) {
                        // setCustomerPhone keeps digits only, up to 11.
                        SimpleTextField(
                            value = state.customerPhone,
                            placeholder = "顾客凭此手机号查单",
                            onValueChange = { vm.setCustomerPhone(it) },
                            keyboardType = KeyboardType.Phone
                        )
                    }
                    FieldBubble(Modifier.padding(top = rpx(12)), "微信号") {
                        // WeChat IDs are capped at 40 characters.
                        SimpleTextField(
                            value = state.customerWechat,
                            placeholder = "选填，便于售后联系",
                            onValueChange = { vm.setCustomerWechat(it.take(40)) }
                        )
                    }
                    FieldBubble(Modifier.padding(top = rpx(12)), "备用手机号") {
                        // Like the main phone field, digits only, up to 11.
                        SimpleTextField(
                            value = state.backupPhone,
                            placeholder = "选填，联系不上顾客时使用",
                            onValueChange = { vm.setBackupPhone(it) },
                            keyboardType = KeyboardType.Phone
                        )
                    }
                }

                // ---------- 3. 套餐 ----------
                CardBox(Modifier.padding(top = rpx(20))) {
                    InnerTitle("套餐", true)
                    // With no listed packages, only this hint is shown and no package picker
                    // exists, so no package can be chosen on this screen.
                    if (state.packages.isEmpty()) {
                        Text("本店暂无上架套餐，请先在网页后台创建并上架套餐", color = Pal.ink45, fontSize = rpxText(24))
                    } else {
                        // 套餐下拉（picker 选）
                        val pkgLabels = state.packages.map { "${it.name}（顾客价 ¥${"%.2f".format(it.price)}）" }
                        // Each option is the name plus the customer price to two decimals, e.g.
                        // price 199.5 gives "¥199.50". valueLabel is rebuilt from state.pkg in the
                        // same format, so the shown text follows the selected package object, not
                        // pkgIndex.
                        PickerField(
                            options = pkgLabels,
                            index = state.pkgIndex,
                            valueLabel = state.pkg?.let { "${it.name}（顾客价 ¥${"%.2f".format(it.price)}）" } ?: "",
                            onSelected = { vm.setPkg(it) },
                            placeholder = "选择本店上架的套餐"
                        )
                        val pkg = state.pkg
                        // The item picker appears only when the selected package has items; each
                        // item is a pair and only its second value is displayed.
                        if (pkg != null && pkg.items.isNotEmpty()) {
                            Row(
                                modifier = Modifier.padding(top = rpx(16)),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                ReqDot()
                                Spacer(modifier = Modifier.width(rpx(10)))
                                Text("套餐内容", color = Pal.ink45, fontSize = rpxText(24))
                            }
                            // getOrNull yields an empty label when itemIndex is outside the list,
                            // e.g. -1, or an index larger than the current package's item count.
                            PickerField(
                                options = pkg.items.map { it.second },
                                index = state.itemIndex,
                                valueLabel = pkg.items.getOrNull(state.itemIndex)?.second ?: "",
                                onSelected = { vm.setItem(it) },
                                placeholder = "选择该套餐的具体内容"
                            )
                        }
                    }
                }

                // ---------- 4. 拍摄地点（沿用套餐，点选，≤locationLimit）----------
                val pkgForLoc = state.pkg
                // The whole location card is omitted when no package is selected or the package
                // lists no locations.
                if (pkgForLoc != null && pkgForLoc.locations.isNotEmpty()) {
                    CardBox(Modifier.padding(top = rpx(20))) {
                        InnerTitle("拍摄地点（最多可选 ${state.locationLimit} 个）", true)
                        // Selection is kept as indexes into this package's locations list, so a
                        // stored index only has meaning for the current pkg.
                        pkgForLoc.locations.forEachIndexed { i, loc ->
                            val selected = state.locationIdx.contains(i)
                            // The first row gets 2 rpx top padding and later rows 12, giving the
                            // spacing between rows; tapping anywhere in the row toggles that
                            // index.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = rpx(if (i == 0) 2 else 12))
                                    .background(if (selected) Pal.ink06 else Pal.paper, RoundedCornerShape(rpx(16)))
                                    .clickable { vm.toggleLocation(i) }
                                    .padding(horizontal = rpx(22), vertical = rpx(18)),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The selected state fills the box and its border with the brand
                                // color and shows a check mark; otherwise it is white with an
                                // ink30 border.
                                Box(
                                    modifier = Modifier
                                        .size(rpx(32))
                                        .background(if (selected) Pal.brand else Pal.white, RoundedCornerShape(rpx(8)))
                                        .border(rpx(1), if (selected) Pal.brand else Pal.ink30, RoundedCornerShape(rpx(8))),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (selected) Text("✓", color = Pal.onBrand, fontSize = rpxText(22))
                                }
                                // A blank name falls back to the address, e.g. a name of "  "
                                // shows the address instead.
                                Text(
                                    (loc.name.ifBlank { loc.address }),
                                    color = Pal.ink, fontSize = rpxText(26),
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    modifier = Modifier.padding(start = rpx(16))
                                )
                            }
                        }
                    }
                }

                // ---------- 5. 拍摄时间 ----------
                CardBox(Modifier.padding(top = rpx(20))) {
                    InnerTitle("拍摄时间", true)
                    // Date and time pickers split the row into two equal halves separated by 24
                    // rpx.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            DatePickField(
                                value = state.date,
                                onChange = { vm.setDate(it) },
                                hint = "选择日期"
                            )
                        }
                        Spacer(modifier = Modifier.width(rpx(24)))
                        Box(modifier = Modifier.weight(1f)) {
                            TimePickField(
                                value = state.time,
                                onChange = { vm.setTime(it) },
                                hint = "选择时间"
                            )
                        }
                    }
                }

                // ---------- 6. 收款方式 ----------
                CardBox(Modifier.padding(top = rpx(20))) {
                    InnerTitle("收款方式")
                    Row(verticalAlignment = Alignment.Top) {
                        // payMethod is compared with the literal strings "wechat" and "credit";
                        // any other value, including an empty one, leaves both chips
                        // unhighlighted.
                        PayChip("已收款（微信/现金等）", state.payMethod == "wechat") { vm.setPayMethod("wechat") }
                        Spacer(modifier = Modifier.width(rpx(16)))
                        PayChip("记账（线下结算）", state.payMethod == "credit") { vm.setPayMethod("credit") }
                    }
                }

                // ---------- 7. 备注 ----------
                CardBox(Modifier.padding(top = rpx(20))) {
                    InnerTitle("备注（选填）")
                    // The remark is capped at 200 characters and can span several lines.
                    SimpleTextField(
                        value = state.remark,
                        placeholder = "特殊需求、服装要求等",
                        onValueChange = { vm.setRemark(it.take(200)) },
                        singleLine = false
                    )
                }

                // ---------- 提交 ----------
                PrimaryButton(
                    text = if (state.submitting) "创建中..." else "创建订单",
                    enabled = !state.submitting,
                    onClick = {
                        vm.submit(
                            onToast = toast,
                            onDone = {
                                // 成功：记住最近来源店名，返回上一页
                                StoreNameMemory.remember(ctx, state.storeAName)
                                navigator.pop()
                            }
                        )
                    },
                    modifier = Modifier.padding(top = rpx(28))
                )
                // The bottom spacer keeps the submit button 30 rpx clear of the end of the column.
                Spacer(modifier = Modifier.height(rpx(30)))
            }
        }
    }
}

/** 收款方式选择胶囊。 */
@Composable
private fun PayChip(label: String, active: Boolean, onClick: () -> Unit) {
    // An active chip shows semibold white text on the brand color; an inactive one shows ink65
    // text on white. The 999 rpx corner radius exceeds the chip height, so the shape becomes a
    // full pill.
    Text(
        label,
        color = if (active) Pal.white else Pal.ink65,
        fontSize = rpxText(24),
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .background(if (active) Pal.brand else Pal.white, RoundedCornerShape(rpx(999)))
            .clickable { onClick() }
            .padding(horizontal = rpx(26), vertical = rpx(14))
    )
}

/** 浅气泡输入区：可选标签（必填时带红点）+ 浅底内容区。 */
@Composable
private fun FieldBubble(
    modifier: Modifier = Modifier,
    label: String? = null,
    required: Boolean = false,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so padding passed in
    // by callers sits outside the full-width column.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (label != null) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = rpx(10))) {
                // With a label, the required dot sits before the label text.
                if (required) { ReqDot(); Spacer(modifier = Modifier.width(rpx(10))) }
                Text(label, color = Pal.ink45, fontSize = rpxText(24))
            }
        }
        // The content area is a paper-colored rounded box with fixed inner padding, so every field
        // gets the same framed look.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.paper, RoundedCornerShape(rpx(16)))
                .padding(horizontal = rpx(22), vertical = rpx(18)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When a field is required but has no label, the dot moves inside the bubble, so a
            // required mark shows either way and never appears twice.
            if (required && label == null) { ReqDot(); Spacer(modifier = Modifier.width(rpx(12))) }
            // weight(1f) gives the content whatever width remains after the optional dot and
            // spacer.
            Box(modifier = Modifier.weight(1f)) { content() }
        }
    }
}
