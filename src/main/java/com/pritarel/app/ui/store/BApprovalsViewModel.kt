/*
 * Loads a list of approval records from an endpoint path chosen by the caller and lets the user
 * approve or reject one record at a time. Loading, error, list and busy state are all exposed
 * through one StateFlow. The act method reuses the path stored by load to refresh the list after a
 * successful action, so load should run first.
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

/**
 * B 端审批列表：按注入的路径加载列表，并对单条执行同意/拒绝。
 *
 *   - 同意：POST，body {}
 *   - 拒绝：POST，body {reason}
 */
class BApprovalsViewModel : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val list: List<JsonObject> = emptyList(),
        val loadError: String = "",
        /** 正在处理的单子 id。 */
        val busyId: Long = 0,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val api: ApiClient = ServiceLocator.api
    /**
     * Stays empty until load runs, and act skips the refresh while it is empty.
     */
    private var listPath: String = ""

    /** 注入 list 端点路径，并加载。 */
    fun load(path: String) {
        listPath = path
        viewModelScope.launch {
            _state.update { it.copy(loading = true, loadError = "") }
            // runCatching turns any thrown exception from the GET into loadError instead of
            // letting it escape the coroutine.
            runCatching { api.get("/api/$path") }
                .onSuccess { resp ->
                    // 兼容 {list:[]} / {data:[]} / 直接数组
                    val obj = resp as? JsonObject
                    // Example: {"list":[…]} uses list, {"data":[…]} uses data, and a bare array is
                    // used as is. Anything else, including a non-array under list, gives an empty
                    // list.
                    val arr = (obj?.get("list") ?: obj?.get("data") ?: resp) as? JsonArray
                        ?: JsonArray(emptyList())
                    _state.update {
                        it.copy(
                            loading = false,
                            list = arr.mapNotNull { el -> el as? JsonObject },
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, loadError = e.message ?: "加载失败") } }
        }
    }

    /**
     * 同意/拒绝。
     * @param approvePath 同意接口路径，{id} 占位。
     * @param rejectPath 拒绝接口路径，{id} 占位。
     * @param onDone 回提示文案（成功"已同意/已拒绝"，失败错误信息）。
     */
    fun act(
        id: Long,
        approve: Boolean,
        approvePath: String,
        rejectPath: String,
        reason: String,
        onDone: (String) -> Unit,
    ) {
        // A non-zero busyId means an action is in flight, so this call returns without ever
        // invoking onDone.
        if (_state.value.busyId != 0L) return           // 全局忙时忽略
        val tmpl = if (approve) approvePath else rejectPath
        // Every {id} is replaced, so "orders/{id}/approve" with id 42 becomes "orders/42/approve".
        val path = tmpl.replace("{id}", id.toString())
        val body = if (approve) {
            buildJsonObject { }                          // 同意体为空
        } else {
            // A blank or whitespace-only reason is sent as the default text.
            buildJsonObject { put("reason", reason.ifBlank { "卖家未填写原因" }) }
        }
        viewModelScope.launch {
            _state.update { it.copy(busyId = id) }
            runCatching { api.post("/api/$path", body) }
                .onSuccess {
                    _state.update { st -> st.copy(busyId = 0) }
                    onDone(if (approve) "已同意" else "已拒绝")
                    // The reload uses the last path given to load.
                    if (listPath.isNotEmpty()) load(listPath)   // 刷新列表
                }
                .onFailure { e ->
                    _state.update { st -> st.copy(busyId = 0) }
                    // The list is left as it was on failure.
                    onDone(e.message ?: "操作失败")
                }
        }
    }
}
