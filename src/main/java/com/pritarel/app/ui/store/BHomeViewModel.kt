/*
 * Loads the store dashboard. One order list request feeds four counters computed on the client,
 * and a separate announcement request fills the notice list minus ids closed earlier. Both run in
 * viewModelScope and write into one StateFlow. closeNotice records the id locally and removes it
 * from the current list without any request. load and refreshNotice do not depend on each other.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.NoticePrefs
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.AnnouncementItem
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * B 端工作台：四项统计由订单列表（GET /api/orders）前端计数；
 * 公告取 B 端公告，点 × 关闭的记入 NoticePrefs，之后不再出现。
 */
class BHomeViewModel : ViewModel() {

    /**
     * An empty loadError means the last load did not fail.
     */
    data class UiState(
        val loading: Boolean = false,
        val loadError: String = "",
        val todayCount: Int = 0,
        val pendingDispatch: Int = 0,
        val inProgress: Int = 0,
        val totalCount: Int = 0,
        val notices: List<AnnouncementItem> = emptyList(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error before each attempt.
            _state.update { it.copy(loading = true, loadError = "") }
            runCatching { ServiceLocator.ordersApi.list().list }
                .onSuccess { list ->
                    // 今日拍摄：shootTime 以今天的 yyyy-MM-dd 开头
                    val today = Format.todayStr()
                    _state.update {
                        it.copy(
                            loading = false,
                            todayCount = list.count { o -> o.shootTime.startsWith(today) },
                            pendingDispatch = list.count { o -> o.status == "pending_dispatch" },
                            inProgress = list.count { o -> o.status in IN_PROGRESS },
                            totalCount = list.size,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, loadError = e.message ?: "加载失败") } }
        }
    }

    fun refreshNotice() {
        viewModelScope.launch {
            // A failed announcement request is ignored, and the current notices stay as they were.
            runCatching { ServiceLocator.commonApi.announcements("B").list }
                .onSuccess { list ->
                    val closed = NoticePrefs.closedIds(NOTICE_SCOPE)
                    _state.update { it.copy(notices = list.filter { n -> n.id !in closed }) }
                }
        }
    }

    fun closeNotice(id: Long) {
        // Persisted first, so the next refreshNotice also filters this id out.
        NoticePrefs.close(NOTICE_SCOPE, id)
        _state.update { it.copy(notices = it.notices.filter { n -> n.id != id }) }
    }

    private companion object {
        /**
         * Key under which closed notice ids are stored for this screen.
         */
        const val NOTICE_SCOPE = "b_home"
        // 进行中：已派单、尚未到待评价 / 完成
        val IN_PROGRESS = setOf("pending_shoot", "arrived", "shooting", "pending_select", "pending_retouch")
    }
}
