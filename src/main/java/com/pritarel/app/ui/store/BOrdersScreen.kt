/*
 * Renders the store-side order management page: a keyword search field, a horizontally scrolling
 * row of status tabs, and a list of order cards. The screen only reads BOrdersViewModel's state
 * flow and sends keyword, status and refresh calls back to it. The view model derives the loading
 * flag, the error text and the filtered visibleOrders that drive the list. Orders are refreshed
 * once on entry and again each time AppEvents.orderEvents emits. Tapping a card pushes the detail
 * route through the navigator from ServiceLocator.
 */
package com.pritarel.app.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/**
 * B 端 · 订单管理。
 *
 * 搜索框 + 横滚状态 tab + 卡片列表。
 */
@Composable
fun BOrdersScreen() {
    // viewModel() returns the instance scoped to the current owner, so the keyword and active tab
    // persist across recompositions instead of resetting.
    val vm: BOrdersViewModel = viewModel()
    // Each read of state.value below subscribes that part of the UI, so every new emission from
    // the view model recomposes the search field, the tabs and the list.
    val state = vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    // This is remembered outside the when below, so the list's scroll position survives while the
    // list is briefly replaced by the loading hint during a refresh.
    val listState = rememberLazyListState()

    // 进入页面时刷新一次
    LaunchedEffect(Unit) { vm.refresh() }
    // 语音轮询发现新订单时刷新列表
    LaunchedEffect(Unit) { AppEvents.orderEvents.collect { vm.refresh() } }

    PageScaffold(
        title = "订单管理",
        scrollable = false,
        showBack = false,
        bottomNav = { StoreBTabBar(Route.BOrders) }
    ) {
        // —— 搜索行 —— //
        SearchOrderField(
            value = state.value.keyword,
            onChange = { vm.setKeyword(it) },
            onClear = { vm.setKeyword("") }
        )

        // —— 状态 tab —— //
        val tabListState = rememberLazyListState()
        LazyRow(
            modifier = Modifier
                .padding(vertical = rpx(12)),
            contentPadding = PaddingValues(horizontal = rpx(24)),
            horizontalArrangement = Arrangement.spacedBy(rpx(14)),
            state = tabListState
        ) {
            // statusTabs is read as an indexed list of key/label pairs. A tab counts as active
            // when its key equals activeStatus, so if keys are distinct exactly one pill is
            // highlighted.
            items(vm.statusTabs.size) { i ->
                val (key, label) = vm.statusTabs[i]
                val active = state.value.activeStatus == key
                // Modifier order matters: background and clickable come before padding, so the
                // colored pill and the tap area both include the inner padding. The radius of
                // rpx(999) exceeds half the pill height, which makes fully rounded ends.
                Text(
                    text = label,
                    color = if (active) Pal.white else Pal.ink65,
                    fontSize = rpxText(24),
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .background(
                            color = if (active) Pal.brand else Pal.white,
                            shape = RoundedCornerShape(rpx(999))
                        )
                        .clickable { vm.setStatus(key) }
                        .padding(horizontal = rpx(26), vertical = rpx(12))
                )
            }
        }

        // —— 列表 —— //
        when {
            // Branch order decides precedence: while loading, the hint shows even if old orders
            // exist, and a non-empty loadError hides the list before the empty check runs.
            state.value.loading -> EmptyHint("加载中...")
            state.value.loadError.isNotEmpty() -> EmptyHint(state.value.loadError)
            state.value.visibleOrders.isEmpty() -> EmptyHint("暂无订单")
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = rpx(28)),
                verticalArrangement = Arrangement.spacedBy(rpx(20)),
                state = listState
            ) {
                val list = state.value.visibleOrders
                // Keying by id ties item state to the order, not its position, when a search or
                // tab change reshuffles the list. LazyColumn rejects duplicate keys, so ids must
                // be unique.
                items(list.size, key = { list[it].id }) { idx ->
                    val o = list[idx]
                    CardBox(
                        modifier = Modifier.clickable {
                            // Only the order id goes into the route; nothing else from the card is
                            // passed along.
                            navigator.push(Route.BOrderDetail(o.id))
                        }
                    ) {
                        // The weight(1f) on the order number takes the remaining width, which
                        // pushes the StatusTag to the right edge.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                o.orderNo,
                                color = Pal.ink45,
                                fontSize = rpxText(24),
                                modifier = Modifier.weight(1f)
                            )
                            // The raw status is passed alongside its display text from
                            // Format.statusText, so the tag can use the status value as well as
                            // the label.
                            StatusTag(o.status, Format.statusText(o.status))
                        }
                        // A blank package name, including whitespace only, falls back to a generic
                        // package label.
                        val pkg = if (o.packageName.isBlank()) "拍摄套餐" else o.packageName
                        Text(
                            pkg,
                            color = Pal.ink,
                            fontSize = rpxText(30),
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = rpx(14)),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            "顾客：${o.customerName}　${o.customerPhone}",
                            color = Pal.ink65,
                            fontSize = rpxText(24),
                            modifier = Modifier.padding(top = rpx(10))
                        )
                        Text(
                            "拍摄：${o.shootTime}",
                            color = Pal.ink65,
                            fontSize = rpxText(24),
                            modifier = Modifier.padding(top = rpx(6))
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = rpx(14)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A blank storeAName marks a direct booking; otherwise the source
                            // store is named.
                            val src =
                                if (o.storeAName.isBlank()) "直接预约" else "来源店：${o.storeAName}"
                            Text(
                                src,
                                color = Pal.ink45,
                                fontSize = rpxText(22),
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Format.money renders the amount, and the yen sign is prefixed here
                            // rather than by the formatter.
                            Text(
                                "¥${Format.money(o.amount)}",
                                color = Pal.ink,
                                fontSize = rpxText(30),
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                // A trailing spacer item keeps the last card clear of the bottom edge; it has no
                // key, so the default positional key applies.
                item { Spacer(Modifier.height(rpx(32))) }
            }
        }
    }
}
