/*
 * Holds the state for the store-side order list. Init seeds allOrders from a LastGood snapshot,
 * and refresh fetches orders through ServiceLocator.ordersApi, storing the result both in state
 * and in the snapshot. setStatus and setKeyword only change filter fields. Filtering happens on
 * read in visibleOrders, so allOrders is never changed by tab or search input.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.LastGood
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * B 端订单列表 ViewModel。
 *
 * - 拉取订单列表
 * - 搜索：按 storeAName / orderNo / customerName / customerPhone / customerWechat 关键词前端过滤
 * - Tab 由前端 status 分组
 * - 轻量 stale-while-revalidate 缓存
 */
class BOrdersViewModel : ViewModel() {

    data class UiState(
        val activeStatus: String = "",
        val allOrders: List<OrderItem> = emptyList(),
        val loading: Boolean = true,
        val loadError: String = "",
        val keyword: String = "",
    ) {
        /**
         * The status filter runs first, then the keyword match. For example, with activeStatus
         * "completed" and keyword " ABC ", only completed orders are kept where orderNo,
         * customerName, customerPhone, customerWechat or storeAName contains "abc", ignoring case.
         * A blank keyword returns the status-filtered list.
         */
        val visibleOrders: List<OrderItem>
            get() {
                val q = keyword.trim().lowercase()
                var list = allOrders
                if (activeStatus.isNotEmpty()) list = list.filter { it.status == activeStatus }
                if (q.isEmpty()) return list
                return list.filter { o ->
                    listOf(o.orderNo, o.customerName, o.customerPhone, o.customerWechat, o.storeAName)
                        .any { it.lowercase().contains(q) }
                }
            }
    }

    /**
     * Each pair is a status code and its tab label. The empty code matches the default
     * activeStatus and applies no status filter.
     */
    val statusTabs: List<Pair<String, String>> = listOf(
        "" to "全部", "pending_payment" to "待支付", "pending_dispatch" to "待派单",
        "pending_shoot" to "待拍摄", "arrived" to "顾客已到达", "shooting" to "拍摄中",
        "pending_select" to "待选片", "pending_retouch" to "待精修确认", "pending_review" to "待评价",
        "completed" to "已完成", "cancelled" to "已取消",
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private companion object { const val SNAPSHOT_KEY = "b_orders" }

    /**
     * A saved snapshot is shown right away with loading cleared, before refresh returns.
     */
    init {
        LastGood.get<List<OrderItem>>(SNAPSHOT_KEY)?.let { snap ->
            _state.update { it.copy(allOrders = snap, loading = false) }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only when nothing is cached, so existing orders stay visible while
            // reloading.
            _state.update { it.copy(loading = it.allOrders.isEmpty(), loadError = "") }
            // If this fails while orders are shown, no error is set and the old data stays. With
            // no orders, the exception message is used, or "加载失败" when it is null or empty.
            runCatching { ServiceLocator.ordersApi.list() }
                .onSuccess {
                    LastGood.put(SNAPSHOT_KEY, it.list)
                    _state.update { s -> s.copy(allOrders = it.list, loading = false) }
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            loading = false,
                            loadError = if (s.allOrders.isNotEmpty()) "" else (e.message ?: "").ifEmpty { "加载失败" },
                        )
                    }
                }
        }
    }

    fun setStatus(status: String) = _state.update { it.copy(activeStatus = status) }
    fun setKeyword(kw: String) = _state.update { it.copy(keyword = kw) }
}
