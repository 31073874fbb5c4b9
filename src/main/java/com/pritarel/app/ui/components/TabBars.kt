package com.pritarel.app.ui.components

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.store.BTabSpec
import com.pritarel.app.ui.store.TabBar
import com.pritarel.shared.R

/** A 端（妆造店）底部 Tab：首页 / 订单 / 我的。 */
@Composable
fun StoreATabBar(bottomTab: Route) = TabBar(
    listOf(
        BTabSpec(Route.Home, "首页", R.drawable.tab_home, R.drawable.tab_home_active),
        BTabSpec(Route.Orders, "订单", R.drawable.tab_order, R.drawable.tab_order_active),
        BTabSpec(Route.Mine, "我的", R.drawable.tab_mine, R.drawable.tab_mine_active),
    ),
    bottomTab,
)

/** D 端（顾客）底部 Tab：首页 / 我的。 */
@Composable
fun CustomerTabBar(bottomTab: Route) = TabBar(
    listOf(
        BTabSpec(Route.DHome, "首页", R.drawable.tab_home, R.drawable.tab_home_active),
        BTabSpec(Route.DMine, "我的", R.drawable.tab_mine, R.drawable.tab_mine_active),
    ),
    bottomTab,
)
