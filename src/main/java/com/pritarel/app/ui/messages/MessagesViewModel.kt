package com.pritarel.app.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.data.model.TodoItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 消息中心：待办 + 系统通知。
 */
class MessagesViewModel : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val list: List<NotificationItem> = emptyList(),
        val todos: List<TodoItem> = emptyList(),
        val error: String? = null,
        val markingAll: Boolean = false,
        val readingIds: Set<Long> = emptySet(),
        val deletingIds: Set<Long> = emptySet()
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Ids the server has accepted as read; never cleared, and load forces read = 1 on any matching
     * item it fetches.
     */
    private val confirmedReadIds = mutableSetOf<Long>()
    private var loadJob: Job? = null
    /**
     * Raised on every load; a finished load applies its result only if its number still matches,
     * so an older request finishing late is dropped.
     */
    private var loadSequence = 0L

    fun load() {
        val sequence = ++loadSequence
        loadJob?.cancel()
        // Clears any earlier error while keeping the current lists on screen until new data
        // arrives.
        _state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch {
            try {
                val resp = ServiceLocator.commonApi.notifications(true)
                val todos = ServiceLocator.commonApi.todos(true)
                // 仅最新一次加载的结果生效
                if (sequence != loadSequence) return@launch
                _state.update {
                    it.copy(
                        loading = false,
                        list = resp.list.map { item ->
                            if (item.id in confirmedReadIds) item.copy(read = 1) else item
                        },
                        todos = todos.items
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so a load cancelled by a newer one ends quietly instead of setting
                // error.
                throw e
            } catch (e: Exception) {
                if (sequence != loadSequence) return@launch
                // A null or blank exception message falls back to the default text.
                _state.update { it.copy(loading = false, error = e.message?.takeIf(String::isNotBlank) ?: "消息加载失败，请重试") }
            }
        }
    }

    fun readOne(item: NotificationItem) {
        val currentState = _state.value
        // Skips items already read or confirmed, items with a request already running, and any tap
        // while mark-all is running.
        if (item.read == 1 || item.id in confirmedReadIds || item.id in currentState.readingIds || currentState.markingAll) return
        _state.update { it.copy(readingIds = it.readingIds + item.id) }
        viewModelScope.launch {
            try {
                ServiceLocator.commonApi.readNotification(item.id, true)
                confirmedReadIds += item.id
                _state.update {
                    it.copy(list = it.list.map { x -> if (x.id == item.id) x.copy(read = 1) else x })
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppEvents.toast("标记已读失败，请重试")
            } finally {
                // Removes the id whether the call succeeded or failed, so the item can be tapped
                // again.
                _state.update { it.copy(readingIds = it.readingIds - item.id) }
            }
        }
    }

    fun delete(item: NotificationItem) {
        if (item.id in _state.value.deletingIds) return
        _state.update { it.copy(deletingIds = it.deletingIds + item.id) }
        viewModelScope.launch {
            try {
                ServiceLocator.commonApi.deleteNotification(item.id)
                // Filters the latest state rather than the earlier snapshot, so changes made
                // during the call are kept.
                _state.update { it.copy(list = it.list.filterNot { x -> x.id == item.id }) }
                AppEvents.toast("已删除")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 删除失败：本地不做假删除
            } finally {
                // Always releases the id, so a failed delete can be retried.
                _state.update { it.copy(deletingIds = it.deletingIds - item.id) }
            }
        }
    }

    fun readAll(onDone: () -> Unit = {}) {
        val current = _state.value
        // Also waits for single reads to finish, and does nothing when no item has read == 0.
        if (current.markingAll || current.readingIds.isNotEmpty() || current.list.none { it.read == 0 }) return
        // Takes every id listed at the time of the tap; items added by a later load are not marked
        // locally.
        val readableIds = current.list.map { it.id }.toSet()
        _state.update { it.copy(markingAll = true) }
        viewModelScope.launch {
            try {
                ServiceLocator.commonApi.readAllNotifications(true)
                confirmedReadIds += readableIds
                _state.update { it.copy(list = it.list.map { x -> if (x.id in readableIds) x.copy(read = 1) else x }) }
                AppEvents.toast("已全部标记为已读")
                // Runs only after success, never on failure.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppEvents.toast("标记已读失败，请重试")
            } finally {
                _state.update { it.copy(markingAll = false) }
            }
        }
    }
}
