/*
 * Holds the store reviews screen state, which load() fills from the API and reply() updates by
 * posting a reply. After a successful reply, reply() calls load() again so the list is refreshed.
 * Both methods launch in viewModelScope.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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

/**
 * 店铺评价页：GET /api/store-b/reviews（返回 {list} 或直接数组）。
 * 回复：POST /api/store-b/reviews/:id/reply。
 */
class BReviewsViewModel : ViewModel() {

    private val api = ServiceLocator.api

    /**
     * loading starts true, so the screen shows progress until the first load() finishes.
     */
    data class UiState(
        val loading: Boolean = true,
        val list: List<JsonObject> = emptyList()
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Accepts an object with a list array or a bare array. Any other shape, or a list
            // field that is not an array, gives an empty list.
            runCatching { api.get("/api/store-b/reviews") }
                .onSuccess { r ->
                    val list = if (r is JsonObject) r["list"] as? JsonArray ?: JsonArray(emptyList())
                    else r as? JsonArray ?: JsonArray(emptyList())
                    // Non-object elements are dropped, so [{"id":1}, 2] becomes one entry. On
                    // failure only loading is cleared, and the previous list stays.
                    _state.update { it.copy(loading = false, list = list.filterIsInstance<JsonObject>()) }
                }
                .onFailure { _state.update { s -> s.copy(loading = false) } }
        }
    }

    /** 回复评价：成功后提示并重新加载，失败时显示后端消息。 */
    fun reply(id: Long, content: String, onToast: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                api.post("/api/store-b/reviews/$id/reply", buildJsonObject { put("content", content) })
            }.onSuccess { onToast("已回复"); load() }
                .onFailure { onToast(it.message ?: "回复失败") }
        }
    }
}
