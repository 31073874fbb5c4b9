/*
 * Holds feedback form text in a state flow and submits it. Edits copy into the flow, and submit
 * validates the trimmed content, sets the submitting flag, then calls the remote API in the view
 * model scope.
 */
package com.pritarel.app.ui.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.remote.CommonApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FeedbackViewModel : ViewModel() {
    private val commonApi: CommonApi = ServiceLocator.commonApi

    data class UiState(
        val content: String = "",   // max 1000
        val contact: String = "",
        val submitting: Boolean = false
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun onContentChange(v: String) { _state.update { it.copy(content = v) } }
    fun onContactChange(v: String) { _state.update { it.copy(contact = v) } }

    fun submit(onSuccess: () -> Unit) {
        val cur = _state.value
        // Returns early while a previous request is still pending.
        if (cur.submitting) return
        // Validation and sending use the trimmed text, so whitespace-only content counts as empty.
        val c = cur.content.trim()
        if (c.isEmpty()) { AppEvents.toast("请输入反馈内容"); return }
        if (c.length > 1000) { AppEvents.toast("反馈内容不能超过1000字"); return }

        // Set before launching so a second call sees the flag.
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                commonApi.feedback(c, cur.contact.trim())
                AppEvents.toast("感谢您的反馈！")
                // Runs only if the API call returns without throwing.
                onSuccess()
            } catch (_: Exception) {
                // failures are swallowed; submitting is reset below
            } finally {
                // Clears the flag on success and failure alike, which re-enables submit.
                _state.update { it.copy(submitting = false) }
            }
        }
    }
}
