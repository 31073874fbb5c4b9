/*
 * Draws the store-side home dashboard. A view model supplies the order counts, notices, loading
 * flag and load error, while the staff role in the session decides which sections appear. On entry
 * the stats load (skipped for retouchers), the notices refresh, and order events trigger further
 * reloads; pull-to-refresh calls the same load. Role checks through BRole.allows gate the dispatch
 * card, the new-order card and a list of DashEntry rows, and tapping any of them pushes that Route
 * on the shared navigator. StatCell draws one number-over-label cell of the stats strip.
 */
package com.pritarel.app.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.NoticeBar
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
fun BHomeScreen() {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so recomposition reuses it
    // along with its loaded state.
    val vm: BHomeViewModel = viewModel()
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // Collecting the session state makes the screen recompose when the staff role changes, and
    // every role check below reads this value.
    val role = ServiceLocator.session.state.collectAsState().value.staffRole
    val isRetoucher = BRole.isRetoucher(role)
    val isFinance = BRole.isFinance(role)
    // Keyed on Unit, so it starts once per entry into composition. The collect at its end suspends
    // for as long as the screen stays composed, so any code added after it in this block would
    // never run.
    LaunchedEffect(Unit) {
        if (!isRetoucher) vm.load()
        // Notices are refreshed for every role, retouchers included, because the notice bar shows
        // for all of them.
        vm.refreshNotice()
        // 语音轮询发现新订单时刷新统计
        AppEvents.orderEvents.collect { if (!isRetoucher) vm.load() }
    }

    PageScaffold(
        title = "摄影店工作台",
        showBack = false,
        scrollable = false,
        bottomNav = { StoreBTabBar(Route.BHome) },
    ) {
        // state.loading drives the refresh indicator, so it stays visible until the view model
        // clears that flag after a load.
        PullToRefreshBox(
            state.loading, { vm.load() }, Modifier.fillMaxSize(),
        ) {
            // The scaffold is created with scrollable = false, so this column does its own
            // vertical scrolling inside the pull-to-refresh box.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = rpx(28)),
            ) {
                // Closing a notice goes straight to vm::closeNotice; the bar only shows whatever
                // list state.notices currently holds.
                NoticeBar(state.notices, vm::closeNotice, Modifier.padding(vertical = rpx(12)), false)
                if (isRetoucher) {
                    // 修图师不加载订单统计与入口
                    CardBox {
                        Text("修图师账号请在修图任务中处理订单。", color = Pal.ink45, fontSize = rpxText(26))
                    }
                } else {
                    // An empty loadError means no error. Any other text replaces the stats strip,
                    // the action cards and the entry list with a single hint.
                    if (state.loadError.isNotEmpty()) {
                        EmptyHint(state.loadError)
                    } else {
                        // 统计条
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(vertical = rpx(20))
                                .background(Pal.white, RoundedCornerShape(rpx(24)))
                                .padding(vertical = rpx(28)),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                        ) {
                            // The counts are shown with toString, so zero shows as "0" and not as
                            // a blank.
                            StatCell("今日拍摄", state.todayCount.toString())
                            StatCell("待派单", state.pendingDispatch.toString())
                            StatCell("进行中", state.inProgress.toString())
                            StatCell("总订单", state.totalCount.toString())
                        }

                        // 派单 CTA（DISPATCH 鉴权）
                        if (BRole.allows(role, BRole.DISPATCH)) {
                            // Opens the dispatch screen. The count in the title is only a hint,
                            // and the card is clickable even when nothing is waiting.
                            CardBox(Modifier.clickable { nav.push(Route.BDispatch) }) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // The suffix appears only for a positive count: 3 pending
                                        // gives "派单（3 单待派）", and 0 gives just "派单".
                                        Text(
                                            "派单" + if (state.pendingDispatch > 0) "（${state.pendingDispatch} 单待派）" else "",
                                            color = Pal.ink, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold,
                                        )
                                        Text("待派单订单选择摄影师，一键派单进「待拍摄」", Modifier.padding(top = rpx(10)), Pal.ink45, fontSize = rpxText(24))
                                    }
                                    Text("›", color = Pal.ink30, fontSize = rpxText(40))
                                }
                            }
                            // The spacer sits inside the role check, so no extra gap is left when
                            // the card is hidden.
                            Spacer(Modifier.height(rpx(20)))
                        }
                        if (BRole.allows(role, BRole.NEW_ORDER)) {
                            CardBox(Modifier.clickable { nav.push(Route.BNewOrder) }) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("新建订单", Modifier.weight(1f), Pal.ink, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold)
                                    Text("›", color = Pal.ink30, fontSize = rpxText(40))
                                }
                            }
                            // Like the dispatch spacer, this gap exists only when the new-order
                            // card is shown.
                            Spacer(Modifier.height(rpx(24)))
                        }
                        // 待办审批入口（按 B 端角色显示）
                        val entries = buildList {
                            if (BRole.allows(role, BRole.PHOTOGRAPHERS)) {
                                add(DashEntry("摄影师合作", "合作摄影师与派单对象", Route.BPhotographers))
                            }
                            if (BRole.allows(role, BRole.PHOTOGRAPHER_APPROVAL)) {
                                add(
                                    DashEntry(
                                        "摄影师入驻审批", "审批摄影师入驻申请",
                                        Route.BApprovals(
                                            "摄影师入驻审批", "store-b/photographer-applications",
                                            "store-b/photographer-applications/{id}/approve",
                                            "store-b/photographer-applications/{id}/reject", showNote = true,
                                        ),
                                    ),
                                )
                            }
                            if (BRole.allows(role, BRole.B_COOP)) {
                                add(
                                    DashEntry(
                                        "店铺合作", "店铺间互传与合作申请",
                                        Route.BApprovals("店铺合作审批", "store-b/b-cooperations", "store-b/b-cooperations/{id}/approve", "store-b/b-cooperations/{id}/reject", showNote = true),
                                    ),
                                )
                            }
                            if (BRole.allows(role, BRole.REFUNDS)) {
                                add(DashEntry("退款审批", "处理顾客退款申请", Route.BApprovals("退款审批", "store-b/refunds", "store-b/refunds/{id}/approve", "store-b/refunds/{id}/reject", showNote = false)))
                            }
                            if (BRole.allows(role, BRole.RESHOOTS)) {
                                add(DashEntry("重拍审批", "处理重拍申请", Route.BApprovals("重拍审批", "store-b/reshoots", "store-b/reshoots/{id}/approve", "store-b/reshoots/{id}/reject", showNote = true)))
                            }
                            if (BRole.allows(role, BRole.LOCATION_CHANGES)) {
                                add(DashEntry("地点变更审批", "审批拍摄地点变更", Route.BApprovals("地点变更审批", "store-b/location-changes", "store-b/location-changes/{id}/approve", "store-b/location-changes/{id}/reject", showNote = true)))
                            }
                            if (BRole.allows(role, BRole.REVIEWS)) {
                                add(DashEntry("评价管理", "查看顾客评价并回复", Route.BReviews))
                            }
                        }
                        // The list is empty when the role passes none of the seven checks. Finance
                        // staff get their own message; every other role gets the generic one.
                        if (entries.isEmpty()) {
                            CardBox {
                                Text(
                                    if (isFinance) "财务角色仅保留工作台；财务中心（营收/结算/明细）暂仅网页后台提供。" else "当前角色暂无可用功能入口。",
                                    color = Pal.ink45, fontSize = rpxText(26),
                                )
                            }
                        } else {
                            CardBox {
                                // The index is needed only to decide where to draw the dividers.
                                entries.forEachIndexed { i, e ->
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .clickable { nav.push(e.route) }
                                            .padding(vertical = rpx(24)),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(e.title, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
                                            Text(e.sub, Modifier.padding(top = rpx(6)), Pal.ink45, fontSize = rpxText(22))
                                        }
                                        Text("›", color = Pal.ink30, fontSize = rpxText(32))
                                    }
                                    // Dividers go between rows only. With three entries one is
                                    // drawn after index 0 and after index 1, and none after index
                                    // 2, which is lastIndex.
                                    if (i != entries.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.paper))
                                }
                            }
                        }
                        // Leaves room at the bottom of the scrolling column so the last card is
                        // not flush with the bottom bar.
                        Spacer(Modifier.height(rpx(30)))
                    }
                }
            }
        }
    }
}

/**
 * Stacks the value above its label and centres both, so the four cells line up evenly under
 * SpaceEvenly.
 */
@Composable
private fun StatCell(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Pal.ink, fontSize = rpxText(40), fontWeight = FontWeight.SemiBold)
        Text(label, Modifier.padding(top = rpx(8)), Pal.ink45, fontSize = rpxText(24))
    }
}

/**
 * Holds the title, subtitle and destination of one dashboard row. It exists only to build the
 * role-filtered list, which keeps the row layout in a single loop.
 */
private data class DashEntry(val title: String, val sub: String, val route: Route)
