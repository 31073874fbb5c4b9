/*
 * Drives a screen that lists orders awaiting dispatch and assigns each one to a photographer. All
 * state lives in one UiState flow, and every method changes it by copying. load keeps only orders
 * with status "pending_dispatch", and loadPhotographers fills the picker with entries whose status
 * is "linked". openPicker sets the target order and selectPhotographer sets the choice. dispatch
 * then posts both ids, and on success it closes the picker and drops the order locally.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class BDispatchViewModel : ViewModel() {

    /**
     * loading starts true, so the screen shows a loading state before load() has run.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val api = ServiceLocator.api

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, loadError = "") }
            // On failure the previous orders list is kept, and only loadError and loading change.
            runCatching { ServiceLocator.ordersApi.list() }
                .onSuccess { r ->
                    _state.update {
                        it.copy(loading = false, orders = r.list.filter { o -> o.status == "pending_dispatch" })
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, loadError = e.message ?: "加载失败") }
                }
        }
    }

    fun openPicker(orderId: Long) {
        // Clearing the selection stops a choice made for an earlier order from carrying over.
        _state.update { it.copy(pickingOrderId = orderId, selectedPhotographerId = 0L) }
    }

    fun closePicker() {
        _state.update { it.copy(pickingOrderId = 0L, selectedPhotographerId = 0L) }
    }

    fun selectPhotographer(id: Long) {
        _state.update { it.copy(selectedPhotographerId = id) }
    }

    fun loadPhotographers() {
        viewModelScope.launch {
            // There is no failure handler, so a failed request leaves the photographers list
            // unchanged.
            runCatching { api.get("/api/store-b/photographers") }
                .onSuccess { res ->
                    val obj = res as? JsonObject
                    // A malformed response clears the list instead of keeping the old one
                    val arr = (obj?.get("list") as? JsonArray)
                        ?.mapNotNull { it as? JsonObject } ?: emptyList()
                    _state.update {
                        it.copy(photographers = arr.filter { p -> p.pickFirstStr("status") == "linked" })
                    }
                }
        }
    }

    fun dispatch(onToast: (String) -> Unit) {
        // Both ids are read before launching, so picker changes made during the request don't
        // alter it.
        val orderId = _state.value.pickingOrderId
        val pgId = _state.value.selectedPhotographerId
        // For example, with order 42 open and no photographer chosen, pgId is 0, so only the toast
        // fires and nothing is posted.
        if (orderId <= 0 || pgId <= 0) { onToast("请选择摄影师"); return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            runCatching {
                api.post("/api/orders/$orderId/dispatch", buildJsonObject {
                    put("photographerId", JsonPrimitive(pgId))
                })
            }
                .onSuccess {
                    onToast("派单成功")
                    closePicker()
                    // closePicker has already zeroed the ids, but the captured orderId still
                    // removes the right order without a reload.
                    _state.update { s -> s.copy(orders = s.orders.filter { o -> o.id != orderId }, busy = false) }
                }
                .onFailure { e -> _state.update { it.copy(busy = false) }; onToast(e.message ?: "派单失败") }
        }
    }

    /**
     * An id of 0 means none is set.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String = "",
        val orders: List<OrderItem> = emptyList(),
        val photographers: List<JsonObject> = emptyList(),
        val pickingOrderId: Long = 0,
        val selectedPhotographerId: Long = 0,
        val busy: Boolean = false,
    )
}
