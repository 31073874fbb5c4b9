/*
 * Registers the process-wide Coil image loader with an OkHttp network fetcher, built from the
 * application context.
 */
package com.pritarel.app.util

import android.content.Context
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

/** Coil 3 全局 ImageLoader：加 OkHttp 网络模块以加载 http(s) 图片。 */
object AppCoil {
    fun install(context: Context) {
        // The lambda is a factory. The loader is built on first request, not during install.
        SingletonImageLoader.setSafe {
            coil3.ImageLoader.Builder(context.applicationContext)
                .components { add(OkHttpNetworkFetcherFactory()) }
                .build()
        }
    }
}
