/*
 * Wraps shared endpoints on ApiClient. Typed replies go through decode, so a missing data payload
 * becomes model defaults; a few calls return the raw JsonElement instead. notifications also
 * pushes its unread count into SessionStore, so the stored count follows each fetch.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.SessionStore
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.AnnouncementListResponse
import com.pritarel.app.data.model.AppVersionResponse
import com.pritarel.app.data.model.GuideResponse
import com.pritarel.app.data.model.MeResponse
import com.pritarel.app.data.model.NotificationListResponse
import com.pritarel.app.data.model.TodoResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 各端共用接口：当前用户、通知、待办、反馈、使用说明、公告、版本。 */
class CommonApi(private val api: ApiClient, private val session: SessionStore) {
    suspend fun me(): MeResponse = decode(api.get("/api/me"), MeResponse.serializer())

    /** 通知列表；顺带更新会话里的未读数 */
    suspend fun notifications(silent: Boolean): NotificationListResponse =
        decode(api.get("/api/notifications", silent = silent), NotificationListResponse.serializer())
            .also { session.setUnread(it.unread) }

    /** 摄影店通知：{list:[…]} 或数组，原样返回 */
    suspend fun storeNotifications(): JsonElement = api.get("/api/store-b/notifications")

    /**
     * store switches to the store-b endpoint; silent is passed through to ApiClient.
     */
    suspend fun readNotification(id: Long, silent: Boolean = false, store: Boolean = false): JsonElement =
        api.post(if (store) "/api/store-b/notifications/$id/read" else "/api/notifications/$id/read", silent = silent)

    /**
     * isStoreAll picks the store-b read-all endpoint in the same way.
     */
    suspend fun readAllNotifications(silent: Boolean = false, isStoreAll: Boolean = false): JsonElement =
        api.post(if (isStoreAll) "/api/store-b/notifications/read-all" else "/api/notifications/read-all", silent = silent)

    suspend fun deleteNotification(id: Long): JsonElement = api.delete("/api/notifications/$id")

    suspend fun todos(silent: Boolean): TodoResponse =
        decode(api.get("/api/todos", silent = silent), TodoResponse.serializer())

    /**
     * Sends both fields in one JSON object, even when contact is empty.
     */
    suspend fun feedback(content: String, contact: String): JsonElement =
        api.post("/api/feedback", buildJsonObject { put("content", content); put("contact", contact) })

    /**
     * role is sent as the JSON object argument of get, the same shape that announcements and
     * appLatest use.
     */
    suspend fun guideStructured(role: String): GuideResponse =
        decode(api.get("/api/guide", buildJsonObject { put("role", role) }), GuideResponse.serializer())

    suspend fun announcements(role: String): AnnouncementListResponse =
        decode(api.get("/api/announcements", buildJsonObject { put("role", role) }), AnnouncementListResponse.serializer())

    /**
     * Called by AppUpdater.latest, which compares the reply with the installed version.
     */
    suspend fun appLatest(role: String): AppVersionResponse =
        decode(api.get("/api/app/latest", buildJsonObject { put("role", role) }), AppVersionResponse.serializer())
}
