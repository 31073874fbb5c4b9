package com.pritarel.app.ui.store

import androidx.compose.runtime.MutableState
import com.pritarel.app.core.ApiClient
import com.pritarel.app.ui.nav.AppNavigator
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Clears saving on both outcomes. Lat and lng are omitted when null rather than sent as JSON null.
 * Success toasts, then pops the screen.
 */
internal suspend fun saveBStore(
    api: ApiClient,
    name: MutableState<String>,
    contactName: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    intro: MutableState<String>,
    serviceWechat: MutableState<String>,
    lat: MutableState<Double?>,
    lng: MutableState<Double?>,
    locationName: MutableState<String>,
    onToast: (String) -> Unit,
    nav: AppNavigator,
    saving: MutableState<Boolean>,
) {
    runCatching { api.put("/api/store-b/my", buildJsonObject {
        put("name", name.value.trim())
        put("contactName", contactName.value.trim())
        put("phone", phone.value.trim())
        put("address", address.value.trim())
        put("intro", intro.value.trim())
        put("serviceWechat", serviceWechat.value.trim())
        lat.value?.let { put("lat", it) }
        lng.value?.let { put("lng", it) }
        // Unlike the other fields, which are sent even when empty, locationName is only sent when
        // non-blank.
        if (locationName.value.isNotBlank()) put("locationName", locationName.value.trim())
    }) }
        .onSuccess { saving.value = false; onToast("已保存"); nav.pop() }
        .onFailure { e -> saving.value = false; onToast(e.message ?: "保存失败") }
}
