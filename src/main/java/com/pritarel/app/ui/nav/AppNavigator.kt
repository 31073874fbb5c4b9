/*
 * Holds the back stack as an immutable list in a StateFlow, swapping in a new list on each change
 * so collectors see it. Entries take uids from one counter, so repeated routes stay distinct, and
 * no method leaves the stack empty.
 */
package com.pritarel.app.ui.nav

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 持有导航栈状态，屏幕只调用 push/pop 等方法，不直接修改栈。
 */
class AppNavigator(start: Route) {

    data class StackEntry(val route: Route, val uid: Long)

    /// 唯一 uid 计数器，保证每个 StackEntry 在列表中唯一
    private var nextUid = 0L

    /**
     * Post-increment: the start entry gets uid 0 and the next entry gets 1.
     */
    private fun entry(route: Route) = StackEntry(route, nextUid++)

    private val _stack = MutableStateFlow(listOf(entry(start)))
    val stack: StateFlow<List<StackEntry>> = _stack

    val current: Route get() = _stack.value.last().route
    val currentEntry: StackEntry get() = _stack.value.last()
    val canGoBack: Boolean get() = _stack.value.size > 1

    /// push：栈顶已是同一路由时不重复 push，否则以新 uid 入栈
    fun push(route: Route) {
        // Pushing A onto a stack whose top is A leaves the stack unchanged.
        if (_stack.value.last().route == route) return
        _stack.value = _stack.value + entry(route)
    }

    fun pop(): Boolean {
        // The root entry is never popped, and false tells the caller that nothing was removed.
        if (_stack.value.size <= 1) return false
        _stack.value = _stack.value.dropLast(1)
        return true
    }

    fun replace(route: Route) {
        if (_stack.value.isEmpty()) {
            _stack.value = listOf(entry(route))
        } else {
            // Unlike push, this gives a fresh uid even when the route is the same.
            _stack.value = _stack.value.dropLast(1) + entry(route)
        }
    }

    /// 底部 Tab 切换：栈顶已是同一路由时不处理，否则以该路由重建栈
    fun switchTab(route: Route) {
        if (_stack.value.last().route == route) return
        // This drops all history, and replaceRoot does the same without the top-route check.
        _stack.value = listOf(entry(route))
    }

    /// 重置为只含该路由的新栈
    fun replaceRoot(route: Route) {
        _stack.value = listOf(entry(route))
    }

    companion object {
        /// 各端主 tab 路由
        val TAB_ROUTES: Set<Route> = setOf(
            Route.Home, Route.Orders, Route.Mine,
            Route.BHome, Route.BOrders, Route.BMessages, Route.BMine,
            Route.CHome, Route.CMessages, Route.CMine,
            Route.DStoreHome, Route.DHome, Route.DMine,
        )
    }
}
