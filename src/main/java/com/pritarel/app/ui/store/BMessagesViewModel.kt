/*
 * Keeps the store notification screen's state in one StateFlow and changes it through four
 * actions: load, mark all read, mark one read and delete. Each action calls the common API in
 * viewModelScope and copies the state on the result. Busy flags and id sets are set before the
 * request and cleared after it, so repeated taps are ignored. Local items change only after the
 * server call succeeds.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.NotificationItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class BMessagesViewModel : ViewModel() {
    /**
     * loading defaults to true, so the screen shows loading until the first load finishes.
     */
    data class UiState(
        val loading: Boolean = true,
        val list: List<NotificationItem> = emptyList(),
        val readingIds: Set<Long> = emptySet(),
        val markingAll: Boolean = false,
        val deletingIds: Set<Long> = emptySet(),
    )

    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()
    private val api: ApiClient = ServiceLocator.api

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCatching { ServiceLocator.commonApi.storeNotifications() }.onSuccess { el ->
                // The response is either an object holding a "list" array or a bare array
                val arr = (el as? JsonObject)?.get("list") as? JsonArray ?: (el as? JsonArray) ?: JsonArray(emptyList())
                // Non-object elements are dropped; any other response shape gives an empty list.
                val list = arr.filterIsInstance<JsonObject>().map { it.toNotificationItem() }
                _state.update { it.copy(loading = false, list = list) }
            }.onFailure { _state.update { s -> s.copy(loading = false) } }
        }
    }

    fun readAll(onToast: (String) -> Unit) {
        // The flag is set synchronously before launching, so a second call made while the request
        // is pending returns here.
        if (_state.value.markingAll) return
        _state.update { it.copy(markingAll = true) }
        viewModelScope.launch {
            runCatching { ServiceLocator.commonApi.readAllNotifications(isStoreAll = true) }
                .onSuccess {
                    // Every loaded item is marked read locally, but only once the server call
                    // succeeds.
                    _state.update { s -> s.copy(list = s.list.map { n -> n.copy(read = 1) }) }
                    onToast("已全部标记已读")
                }
                .onFailure { onToast(it.message ?: "操作失败") }
            // runCatching catches the failure, so this line runs after success and after failure
            // alike.
            _state.update { it.copy(markingAll = false) }
        }
    }

    fun readOne(id: Long) {
        val state = _state.value
        if (id <= 0 || id in state.readingIds) return
        // Ids that are not in the list, or whose item is already read, send no request.
        if (state.list.none { it.id == id && it.read == 0 }) return
        _state.update { it.copy(readingIds = it.readingIds + id) }
        viewModelScope.launch {
            // A failure is silent: the item stays unread and can be tried again.
            runCatching { ServiceLocator.commonApi.readNotification(id, true, true) }
                .onSuccess {
                    _state.update { s -> s.copy(list = s.list.map { if (it.id == id) it.copy(read = 1) else it }) }
                }
            _state.update { it.copy(readingIds = it.readingIds - id) }
        }
    }

    fun delete(item: NotificationItem, onToast: (String) -> Unit) {
        if (item.id in _state.value.deletingIds) return
        _state.update { it.copy(deletingIds = it.deletingIds + item.id) }
        viewModelScope.launch {
            runCatching { ServiceLocator.commonApi.deleteNotification(item.id) }
                .onSuccess {
                    // The item is removed only after the server confirms the delete.
                    _state.update { s -> s.copy(list = s.list.filter { it.id != item.id }) }
                    onToast("已删除")
                }
                .onFailure { onToast(it.message ?: "删除失败") }
            _state.update { it.copy(deletingIds = it.deletingIds - item.id) }
        }
    }
}
