/*
 * Keeps, for each order id, a JSON list of data URI strings in a file under the app's files
 * directory. read and save are the base, and append and count go through read. save hands an empty
 * list to clear, so no file holding an empty list remains.
 */
package com.pritarel.app.util

import android.content.Context
import com.pritarel.app.core.AppJson
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * 待上传照片缓存：按订单把 data URI 列表持久化到 App 内部目录 pending_photos/<orderId>.json。
 */
object PendingPhotos {
    private fun file(context: Context, orderId: Long): File =
        File(File(context.filesDir, "pending_photos"), "$orderId.json")

    fun read(context: Context, orderId: Long): List<String> {
        val f = file(context, orderId)
        if (!f.exists()) return emptyList()
        // A blank file, or text that does not parse as a list of strings, reads as empty.
        return runCatching {
            val text = f.readText()
            if (text.isBlank()) emptyList()
            else AppJson.instance.decodeFromString(ListSerializer(String.serializer()), text)
        }.getOrDefault(emptyList())
    }

    fun count(context: Context, orderId: Long): Int = read(context, orderId).size

    fun save(context: Context, orderId: Long, photos: List<String>) {
        if (photos.isEmpty()) {
            clear(context, orderId); return
        }
        // Write failures are ignored silently.
        runCatching {
            val f = file(context, orderId)
            f.parentFile?.mkdirs()
            f.writeText(AppJson.instance.encodeToString(ListSerializer(String.serializer()), photos))
        }
    }

    /** 追加一张（去重），返回当前总数 */
    fun append(context: Context, orderId: Long, dataUri: String): Int {
        // distinct keeps first occurrences in their order, so adding a data URI that is already
        // stored leaves the count unchanged.
        val merged = (read(context, orderId) + dataUri).distinct()
        save(context, orderId, merged)
        return merged.size
    }

    fun clear(context: Context, orderId: Long) {
        runCatching { file(context, orderId).delete() }
    }
}
