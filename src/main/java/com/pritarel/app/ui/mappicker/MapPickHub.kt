/*
 * Keeps one process-wide result callback for the map picker and turns an optional starting
 * location into JSON for it.
 */
package com.pritarel.app.ui.mappicker

import org.json.JSONObject

/** 进程内单例：保存选点结果回调，提交结果时调用一次后清除 */
object MapPickHub {
    var onResult: ((LocationPick?) -> Unit)? = null

    fun submit(pick: LocationPick?) {
        val cb = onResult
        // The callback is cleared before it runs, so a repeated or nested submit finds null and
        // does nothing.
        onResult = null
        cb?.invoke(pick)
    }

    fun initialJson(lat: Double?, lng: Double?, name: String?, address: String?): String? {
        // A missing coordinate or exactly (0.0, 0.0) counts as no starting point and yields null.
        if (lat == null || lng == null || (lat == 0.0 && lng == 0.0)) return null
        return JSONObject().apply {
            put("lat", lat); put("lng", lng); put("name", name ?: ""); put("address", address ?: "")
        }.toString()
    }
}
