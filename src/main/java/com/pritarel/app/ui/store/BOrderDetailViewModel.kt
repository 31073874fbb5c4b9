/*
 * Loads an order's detail and its transfer records into one observable UI state, and runs the
 * order actions: revoking a transfer, bypassing pending photos, dispatching and reassigning a
 * photographer. Every action shares a busy flag that makes a second request return at once while
 * one is running. After a successful action the order is reloaded through load, so the detail and
 * transfers reflect the server. The photographer list is fetched separately, and only entries
 * whose status is "linked" are kept.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.data.model.OrderDetailResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class BOrderDetailViewModel : ViewModel() {

    /**
     * One transfer record as shown in the list; summary joins the from-store and to-store names
     * with no separator between them.
     */
    data class TransferRow(val id: Long, val summary: String, val createdAt: String)

    /**
     * loading starts true, so the screen shows a loading state before load has run;
     * selectedPhotographerId of 0 means no selection, and dispatch and reassign reject any id of 0
     * or less.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String = "",
        val detail: OrderDetailResponse? = null,
        val transfers: List<TransferRow> = emptyList(),
        val busy: Boolean = false,
        val photographers: List<JsonObject> = emptyList(),
        val selectedPhotographerId: Long = 0,
    )

    /**
     * Every change goes through update with copy, so coroutines changing different fields keep
     * each other's values.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val api = ServiceLocator.api

    /**
     * If the detail call throws, the catch records the message and leaves the previous detail and
     * transfers in place; only a successful detail replaces both together.
     */
    fun load(orderId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, loadError = "") }
            try {
                val d = ServiceLocator.ordersApi.detail(orderId)
                // A failing transfer lookup only leaves the transfer list empty
                val rows = runCatching {
                    val params = buildJsonObject { put("orderId", JsonPrimitive(orderId)) }
                    val res = api.get("/api/store-b/orders/transfers", params, true)
                    // Accepts either an object holding a "list" array or a bare array; for example
                    // an object with only an "items" key yields an empty list.
                    val listEl = when {
                        res is JsonObject &&
                            res["list"] is JsonArray -> res["list"]!!.jsonArray
                        res is JsonArray -> res
                        else -> JsonArray(emptyList())
                    }
                    listEl.map { item ->
                        val o = item.jsonObject
                        val fn = o["fromStoreName"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
                        val tn = o["toStoreName"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
                        val id = o[""]?.toString()?.toLongOrNull() ?: 0L
                        TransferRow(
                            id = id,
                            summary = "$fn$tn",
                            createdAt = o["createdAt"].asStringOrNull()?.trim(*charArrayOf())?.take(16).orEmpty(),
                        )
                    }
                }.getOrDefault(emptyList())
                _state.update {
                    it.copy(loading = false, detail = d, transfers = rows)
                }
            } catch (e: Throwable) {
                // Clears loading so the screen leaves its loading state; an exception without a
                // message gives an empty loadError.
                _state.update {
                    it.copy(loading = false, loadError = e.message ?: "")
                }
            }
        }
    }

    fun revokeTransfer(orderId: Long, onDone: (String) -> Unit) {
        act(orderId, onDone) {
            api.post("/api/store-b/orders/$orderId/revoke-transfer")
        }
    }

    fun bypassPendingPhotos(orderId: Long, reason: String, onDone: (String) -> Unit) {
        act(orderId, onDone) {
            api.post(
                "/api/store-b/orders/$orderId/bypass-pending-photos",
                buildJsonObject { put("reason", JsonPrimitive(reason)) },
            )
        }
    }

    /**
     * Any failure is swallowed by runCatching and leaves the earlier photographer list unchanged;
     * entries that are not objects are dropped before the status filter.
     */
    fun loadPhotographers() {
        viewModelScope.launch {
            runCatching {
                val res = api.get("/api/store-b/photographers")
                val obj = res as? JsonObject
                val list = (obj?.get("list") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
                _state.update {
                    it.copy(photographers = list.filter { p ->
                        (p["status"] as? JsonPrimitive)?.content == "linked"
                    })
                }
            }
        }
    }

    /**
     * Only records the choice; the id is checked later by dispatch or reassign.
     */
    fun selectPhotographer(id: Long) {
        _state.update { it.copy(selectedPhotographerId = id) }
    }

    /**
     * An id of 0 or less reports an empty message without any request; while busy the call returns
     * without invoking either callback. On success the order is onDone, onSuccess, then reload.
     */
    fun dispatch(orderId: Long, photographerId: Long, onSuccess: () -> Unit, onDone: (String) -> Unit) {
        if (photographerId <= 0) { onDone(""); return }
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val result = runCatching {
                api.post(
                    "/api/orders/$orderId/dispatch",
                    buildJsonObject { put("photographerId", JsonPrimitive(photographerId)) },
                )
            }
            // busy is cleared before the callbacks on both outcomes, so a callback can start
            // another action.
            _state.update { it.copy(busy = false) }
            result.fold(
                { onDone(""); onSuccess(); load(orderId) },
                { onDone(it.message ?: "") },
            )
        }
    }

    /**
     * Same flow as dispatch on the reassign endpoint, except success reports a fixed message
     * rather than an empty one.
     */
    fun reassign(orderId: Long, photographerId: Long, onSuccess: () -> Unit, onDone: (String) -> Unit) {
        if (photographerId <= 0) { onDone(""); return }
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val result = runCatching {
                api.post(
                    "/api/store-b/orders/$orderId/reassign",
                    buildJsonObject { put("photographerId", JsonPrimitive(photographerId)) },
                )
            }
            _state.update { it.copy(busy = false) }
            result.fold(
                { onDone("已重新分配摄影师"); onSuccess(); load(orderId) },
                { onDone(it.message ?: "") },
            )
        }
    }

    /**
     * Shared path for actions that need no photographer: a busy state returns without calling
     * onDone, success reports an empty message and reloads the order, and failure passes the
     * exception message.
     */
    private fun act(orderId: Long, onDone: (String) -> Unit, call: suspend () -> JsonElement) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val result = runCatching { call() }
            _state.update { it.copy(busy = false) }
            result.fold(
                { onDone(""); load(orderId) },
                { onDone(it.message ?: "") },
            )
        }
    }
}
