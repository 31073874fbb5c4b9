/*
 * Keeps a photographer list for a screen as a StateFlow, which load() fills from the store
 * photographers endpoint. add() and remove() send a POST or DELETE and report the result through
 * the caller's onToast. On success they call load() again, so the list matches the server.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** B 店主管理合作摄影师。GET/POST/DELETE /api/store-b/photographers。 */
class BPhotographersViewModel : ViewModel() {
    /**
     * loading starts true, so the screen shows progress before the first load() finishes.
     */
    data class UiState(val loading: Boolean = true, val list: List<JsonObject> = emptyList())

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val api = ServiceLocator.api

    fun load() {
        viewModelScope.launch {
            // copy keeps the previous list visible while the reload runs.
            _state.update { it.copy(loading = true) }
            // The reply may be an object with a "list" array or a bare array, and any other shape
            // gives an empty list. On failure only loading is cleared, so the last list stays.
            runCatching { api.get("/api/store-b/photographers") }
                .onSuccess { el ->
                    val arr = (el as? JsonObject)?.get("list") as? JsonArray ?: (el as? JsonArray) ?: JsonArray(emptyList())
                    // Array entries that are not JSON objects are dropped.
                    _state.update { it.copy(loading = false, list = arr.filterIsInstance<JsonObject>()) }
                }.onFailure { _state.update { it.copy(loading = false) } }
        }
    }

    fun add(name: String, phone: String, onToast: (String) -> Unit) {
        viewModelScope.launch {
            // On failure the toast shows the exception message, or a fixed text if the message is
            // null.
            runCatching {
                api.post("/api/store-b/photographers", buildJsonObject { put("name", name); put("phone", phone) })
            }.onSuccess { onToast("已添加合作摄影师"); load() }.onFailure { onToast(it.message ?: "添加失败") }
        }
    }

    fun remove(id: Long, onToast: (String) -> Unit) {
        viewModelScope.launch {
            runCatching { api.delete("/api/store-b/photographers/$id") }
                .onSuccess { onToast("已移除"); load() }.onFailure { onToast(it.message ?: "移除失败") }
        }
    }
}
