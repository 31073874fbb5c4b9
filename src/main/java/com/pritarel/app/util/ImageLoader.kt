package com.pritarel.app.util

import android.util.Base64
import com.pritarel.app.core.AppConfig
import java.io.File

/**
 * 图片 URL → 图片加载模型适配。
 * 以 "/" 开头且本地不存在的相对路径一律拼 AppConfig.BASE_URL；
 * 空值或占位图返回 null（让 UI 显示占位）。
 *
 * 用法：AsyncImage(model = ImageLoader.modelFor(url), ...)
 */
object ImageLoader {

    // 占位图路径，视同空
    private const val PLACEHOLDER = "/assets/placeholder.png"

    /**
     * url → model：
     *  - null / 空 / 占位 → null
     *  - data:...,<base64> → 解码成 ByteArray；解码失败或无数据 → null
     *  - content:// / file:// / 本地存在的绝对路径 → 原样
     *  - 其它以 "/" 开头 → AppConfig.BASE_URL + 路径
     *  - 其余 → 原样
     */
    fun modelFor(url: String?): Any? {
        val u = url?.trim().orEmpty()
        if (u.isEmpty() || u == PLACEHOLDER) return null
        if (u.startsWith("data:", ignoreCase = true)) {
            val idx = u.indexOf(',')
            if (idx < 0 || idx == u.length - 1) return null
            return runCatching { Base64.decode(u.substring(idx + 1), Base64.DEFAULT) }.getOrNull()
        }
        if (u.startsWith("content://") || u.startsWith("file://")) return u
        if (u.startsWith("/") && File(u).exists()) {
            return u
        }
        if (u.startsWith("/")) {
            return AppConfig.BASE_URL.trimEnd(*charArrayOf()) + u
        }
        return u
    }

    /**
     * 是否无法显示（用于 UI 层判断是否显示占位图），等价于 modelFor == null。
     */
    fun isBlank(url: String?): Boolean = modelFor(url) == null
}
