/*
 * Composes the message center screen: a scaffold whose bottom bar is either a supplied composable
 * or a role-chosen tab bar, wrapping a notifications body fed by view model state. The view model
 * is keyed by entry uid and session generation, and its load runs when each new instance appears.
 * Clicking a notification marks it read and, for order-related types with a positive reference id,
 * passes that id to the order callback.
 */
package com.pritarel.app.ui.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CustomerTabBar
import com.pritarel.app.ui.components.NotificationsBody
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.StoreATabBar
import com.pritarel.app.ui.nav.Route

// 可能触发订单详情页导航的通知类型。
private val orderNotificationTypes = setOf(
    "new_order", "order_assigned", "order_reassigned", "order_completed", "order_withdraw",
    "order_verified", "order_verify_revoked", "order_verify_reject",
    "arrive", "shooting_start", "makeup_start", "makeup_finish", "makeup_dispatch_alert",
    "confirm_makeup", "confirm_complete", "confirm_select", "confirm_retouch",
    "delivery_upload", "new_review",
    "refund_apply", "refund_processing", "refund_approved", "refund_rejected",
    "reshoot_approved", "reshoot_rejected",
    "location_change_approved", "location_change_rejected",
)

/** 消息中心：通知列表与待办。 */
@Composable fun MessagesScreen(
    entryUid: Long,
    onOpenOrder: ((Long) -> Unit)? = null,
    bottomTab: Route? = null,
    bottomBar: (@Composable () -> Unit)? = null,
) {
    val session = ServiceLocator.session
    val authState by session.state.collectAsState()
    // The key embeds authState.generation, so a generation change creates a new view model instead
    // of reusing one that holds the previous session's data; for example, uid 7 with generation 2
    // gives "messages-7-2".
    val vm: MessagesViewModel = viewModel(key = "messages-$entryUid-${authState.generation}")
    val s by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    // Keyed on vm, so load reruns only when a new view model instance is created, not on every
    // recomposition.
    LaunchedEffect(vm) {
        vm.load()
    }

    // 有底部栏时不显示返回按钮
    val hasBottomNav = bottomTab != null || bottomBar != null
    // The back button appears only when neither bottomTab nor bottomBar is given, the inverse of
    // hasBottomNav.
    PageScaffold(
        "消息中心",
        showBack = bottomTab == null && bottomBar == null,
        onBack = { navigator.pop() },
        scrollable = false,
        bottomNav = {
            if (bottomBar != null) {
                // An explicit bottomBar takes precedence over bottomTab.
                bottomBar()
            } else if (bottomTab != null) {
                // Roles other than "A" and "D" get no tab bar, while hasBottomNav stays true.
                when (authState.role) {
                    "A" -> StoreATabBar(bottomTab)
                    "D" -> CustomerTabBar(bottomTab)
                    else -> {}
                }
            }
        },
        hasBottomNav = hasBottomNav,
    ) {
        NotificationsBody(
            list = s.list,
            onAllRead = { vm.readAll() },
            onItemClick = { n ->
                vm.readOne(n)
                val refId = n.refId
                if (n.type in orderNotificationTypes && refId != null && refId > 0 && onOpenOrder != null) {
                    // Clicks on other types, or with a null or non-positive refId, only mark the
                    // item read.
                    onOpenOrder(refId)
                }
            },
            role = authState.role,
            todoItems = s.todos,
            onTodoAction = { t -> if (t.refId > 0 && onOpenOrder != null) onOpenOrder(t.refId) },
            loading = s.loading,
            error = s.error,
            onRefresh = { vm.load() },
            markingAll = s.markingAll,
            readingIds = s.readingIds,
            onDelete = { n -> vm.delete(n) },
            deletingIds = s.deletingIds,
        )
    }
}
