package com.pritarel.app.ui.settings

import android.content.Context

/**
 * 加载缓存大小。
 */
internal suspend fun loadCacheSize(context: Context): String = cacheSizeText(context)
