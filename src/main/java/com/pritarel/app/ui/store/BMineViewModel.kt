/*
 * Loads the current user's store-B profile from the server and publishes it, along with loading,
 * error, no-store and voice flags, as one immutable state flow for the UI. load() clears the old
 * flags and fetches on the view model's scope. It then maps the JSON profile field by field into
 * BStoreProfile, or sorts the failure by its message. toggleVoice() flips the VoiceWatch setting
 * and copies it into the state. Nothing is fetched on construction, so callers must call load().
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.voice.VoiceWatch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BMineViewModel : ViewModel() {
    /**
     * voiceOn's default is read from VoiceWatch whenever a UiState is built without it, while
     * copy() keeps the existing value.
     */
    data class UiState(
        val loading: Boolean = true,
        val profile: BStoreProfile? = null,
        val loadError: String = "",
        val noStore: Boolean = false,
        val voiceOn: Boolean = VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_B),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val api: ApiClient = ServiceLocator.api

    // The field's text; a missing or JSON null field is empty
    private fun JsonObject.s(k: String): String = this[k].asStringOrNull().orEmpty()

    fun load() {
        viewModelScope.launch {
            // Clearing loadError and noStore stops a retry from showing a stale error; the
            // previous profile stays until replaced.
            _state.update { it.copy(loading = true, loadError = "", noStore = false) }
            runCatching { api.get("/api/store-b/my") }
                .onSuccess { raw ->
                    val p = (raw as? JsonObject)?.get("profile") as? JsonObject ?: JsonObject(emptyMap())
                    // The element's JSON text is parsed, so a number 42 gives 42, but a quoted
                    // "42" keeps its quotes and fails, and that case or a missing id becomes 0.
                    val id = p["id"]?.toString()?.toLongOrNull() ?: 0L
                    val profile = BStoreProfile(
                        id = id,
                        name = p.s("name"),
                        contactName = p.s("contactName"),
                        phone = p.s("phone"),
                        address = p.s("address"),
                        intro = p.s("intro"),
                        logo = p.s("logo"),
                        serviceWechat = p.s("serviceWechat"),
                        status = p.s("status"),
                        email = p.s("email"),
                        lat = (p["lat"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                        lng = (p["lng"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                        locationName = p.s("locationName"),
                    )
                    _state.update { it.copy(loading = false, profile = profile) }
                }
                .onFailure { e ->
                    val msg = e.message.orEmpty()
                    _state.update {
                        // A failure whose message contains this phrase sets noStore instead of an
                        // error, and an empty message falls back to the default text.
                        if (msg.contains("请先注册店铺")) it.copy(loading = false, noStore = true)
                        else it.copy(loading = false, loadError = msg.ifEmpty { "加载失败" })
                    }
                }
        }
    }

    fun toggleVoice() {
        // Reading VoiceWatch instead of state.voiceOn keeps the toggle right even if the setting
        // changed elsewhere.
        val next = !VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_B)
        VoiceWatch.setEnabled(next, VoiceWatch.Mode.STORE_B)
        // The preview plays only when voice is turned on.
        if (next) VoiceWatch.preview(VoiceWatch.Mode.STORE_B)
        _state.update { it.copy(voiceOn = next) }
    }
}
