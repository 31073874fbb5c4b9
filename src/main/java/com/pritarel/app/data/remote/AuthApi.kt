/*
 * Wraps the authentication endpoints as suspend functions that build a JSON body from their
 * arguments with buildJsonObject and send it through the shared ApiClient. Calls with a typed
 * result pass the raw JSON response to decode along with that model's serializer, while the others
 * return the raw JsonElement unchanged. Rebinding a phone takes two calls in order:
 * verifyOldPhone, then confirmNewPhone with the ticket it produced.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.CheckPhoneResponse
import com.pritarel.app.data.model.LoginResponse
import com.pritarel.app.data.model.PhoneRebindTicketResponse
import com.pritarel.app.data.model.SendCodeResponse
import com.pritarel.app.data.model.StoreAOptionListResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthApi(private val api: ApiClient) {
    suspend fun sendCode(phone: String): SendCodeResponse =
        decode(
            api.post("/api/auth/send-code", buildJsonObject { put("phone", phone) }),
            SendCodeResponse.serializer()
        )

    suspend fun checkPhone(phone: String, role: String, identity: String? = null): CheckPhoneResponse =
        decode(
            api.post(
                "/api/auth/check-phone",
                buildJsonObject {
                    put("phone", phone)
                    put("role", role)
                    // The identity key is left out entirely when null, so checkPhone("p", "r")
                    // sends a body with only phone and role.
                    if (identity != null) put("identity", identity)
                }
            ),
            CheckPhoneResponse.serializer()
        )

    suspend fun changePassword(oldPassword: String?, newPassword: String): JsonElement =
        api.post(
            "/api/auth/password",
            buildJsonObject {
                // A null or empty old password drops the key, so changePassword("", "x") sends
                // only newPassword.
                if (!oldPassword.isNullOrEmpty()) put("oldPassword", oldPassword)
                put("newPassword", newPassword)
            }
        )

    suspend fun resetPassword(newPassword: String): JsonElement =
        api.post(
            "/api/auth/reset-password",
            buildJsonObject { put("newPassword", newPassword) }
        )

    /**
     * Uses the same send-code endpoint as sendCode, but sends an email key plus type set to
     * "email" instead of a phone key.
     */
    suspend fun sendEmailCode(email: String): SendCodeResponse =
        decode(
            api.post("/api/auth/send-code", buildJsonObject { put("email", email); put("type", "email") }),
            SendCodeResponse.serializer()
        )

    suspend fun bindEmail(email: String, code: String): JsonElement =
        api.post("/api/auth/bind-email", buildJsonObject { put("email", email); put("code", code) })

    /**
     * First step of rebinding a phone: the ticket returned here is what confirmNewPhone must send
     * along with the new phone and its code.
     */
    suspend fun verifyOldPhone(code: String): PhoneRebindTicketResponse =
        decode(
            api.post("/api/auth/rebind-phone/verify-old", buildJsonObject { put("code", code) }),
            PhoneRebindTicketResponse.serializer()
        )

    suspend fun confirmNewPhone(phone: String, code: String, ticket: String): JsonElement =
        api.post(
            "/api/auth/rebind-phone/confirm",
            buildJsonObject { put("phone", phone); put("code", code); put("ticket", ticket) }
        )

    suspend fun login(phone: String, code: String, role: String, password: String? = null, identity: String? = null): LoginResponse =
        decode(api.post("/api/auth/login", buildJsonObject {
            put("phone", phone)
            // A password login sends the password instead of the verification code
            if (password != null) put("password", password) else put("code", code)
            put("role", role)
            // As in checkPhone, identity is added only when non-null; when a password is given,
            // the code argument is ignored.
            if (identity != null) put("identity", identity)
        }), LoginResponse.serializer())

    suspend fun registerA(payload: JsonObject): JsonElement =
        api.post("/api/auth/register-a", payload)

    /**
     * Hits the same endpoint as storeAOptions but sends no keyword and skips decoding.
     */
    suspend fun storeAList(): JsonElement =
        api.get("/api/auth/store-a-list")

    suspend fun storeAOptions(keyword: String? = null): StoreAOptionListResponse =
        decode(
            api.get(
                "/api/auth/store-a-list",
                buildJsonObject { keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) } },
                true
            ),
            StoreAOptionListResponse.serializer()
        )
}
