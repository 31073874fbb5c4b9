/*
 * Loads one photographer for the detail screen. It fetches the whole list from
 * /api/store-b/photographers and picks the entry whose "id" equals the requested id. The match is
 * published through state as a raw JsonObject.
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

/**
 * B 端摄影师详情：拉取 `/api/store-b/photographers` 全量列表，按 id 匹配。
 */
class BPhotographerDetailViewModel : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val photographer: JsonObject? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load(photographerId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCatching { ServiceLocator.api.get("/api/store-b/photographers") }
                .onSuccess { res ->
                    val obj = res as? JsonObject
                    // A missing or non-array "list" gives an empty list instead of an error, and
                    // non-object elements are dropped.
                    val ps = (obj?.get("list") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
                    // If no entry matches, photographer becomes null.
                    _state.update { it.copy(loading = false, photographer = ps.firstOrNull { p -> p.pickLong("id") == photographerId }) }
                }
                .onFailure {
                    // A failed request only clears loading, so the photographer from any earlier
                    // load stays in state.
                    _state.update { it.copy(loading = false) }
                }
        }
    }
}
