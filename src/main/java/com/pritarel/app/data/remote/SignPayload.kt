/*
 * Holds a signer's two consent flags, name and signature image, and turns them into a JSON object.
 */
package com.pritarel.app.data.remote

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 签章载荷 */
data class SignPayload(
    val acknowledged: Boolean,
    val satisfied: Boolean,
    val signerName: String,
    val signatureImage: String,
) {
    /**
     * All four fields are always written, each under a key equal to its property name.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("acknowledged", acknowledged)
        put("satisfied", satisfied)
        put("signerName", signerName)
        put("signatureImage", signatureImage)
    }
}
