/*
 * Builds the store-side bottom tab bar. StoreBTabBar supplies four fixed tab specs (home, orders,
 * messages, mine), and TabBar lays them out in an evenly split row. Each tab compares its route
 * with the current route to choose its icon and text colour, and a tap asks the shared navigator
 * to switch to that tab's route. No selection state is kept here, so the caller must pass the
 * current route on each composition.
 */
package com.pritarel.app.ui.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.shared.R

/** Tab 描述：路由 / 文案 / 未选中与选中图标。 */
internal data class BTabSpec(val route: Route, val text: String, val icon: Int, val iconActive: Int)

/** B 端底部 Tab：首页 / 订单 / 消息 / 我的。 */
@Composable
fun StoreBTabBar(current: Route) = TabBar(
    listOf(
        BTabSpec(Route.BHome, "首页", R.drawable.tab_home, R.drawable.tab_home_active),
        BTabSpec(Route.BOrders, "订单", R.drawable.tab_order, R.drawable.tab_order_active),
        BTabSpec(Route.BMessages, "消息", R.drawable.tab_message, R.drawable.tab_message_active),
        BTabSpec(Route.BMine, "我的", R.drawable.tab_mine, R.drawable.tab_mine_active),
    ),
    current,
)

/** 底部 Tab 条：当前路由显示选中图标，点击经 navigator.switchTab 切换。 */
@Composable
internal fun TabBar(tabs: List<BTabSpec>, current: Route) {
    /**
     * The navigator is looked up once per composition and shared by every tab's click handler.
     */
    val nav = ServiceLocator.navigator
    Row(
        modifier = Modifier.fillMaxWidth().background(Pal.white).navigationBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs appear in list order. If no spec matches current, every tab draws as inactive.
        tabs.forEach { tab ->
            val active = tab.route == current
            // weight(1f) splits the row equally, so each of four tabs takes a quarter of the
            // width. The click also fires on the tab that is already active.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { nav.switchTab(tab.route) }
                    .padding(vertical = 12.rpx()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The content description is null, so the label below carries the tab's meaning.
                Image(painterResource(if (active) tab.iconActive else tab.icon), null, modifier = Modifier.size(48.rpx()))
                Text(tab.text, color = if (active) Pal.tabActive else Pal.tabInactive, fontSize = 20.rpxText())
            }
        }
    }
}
