/*
 * Computed once on first use; later property changes are not seen.
 */
package com.pritarel.app.core

/** 服务器根地址（无结尾 "/"）：系统属性 pritarel.baseUrl 优先，否则取构建配置。 */
object AppConfig {
    val BASE_URL: String =
        (System.getProperty("pritarel.baseUrl") ?: com.pritarel.shared.BuildConfig.BASE_URL).trimEnd('/')
}
