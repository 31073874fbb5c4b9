/*
 * Measures, empties and reports the internal and external cache directories. The suspend
 * clearCaches calls the plain overload, then shows the toast and bumps tick on the main thread so
 * size displays refresh.
 */
package com.pritarel.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableLongState
import com.pritarel.app.core.AppEvents
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清理缓存，完成后在主线程提示释放的大小，并递增 tick 以刷新缓存展示。
 */
internal suspend fun clearCaches(
    context: Context,
    tick: MutableLongState,
) {
    // Resolves to the String overload, which does the file work on the caller's dispatcher.
    val freed = clearCaches(context)
    withContext(Dispatchers.Main) {
        AppEvents.toast("已清理 $freed")
        tick.value += 1
    }
}

/** 应用缓存目录（内部 + 外部）中文件的总字节数 */
private fun cacheBytes(context: Context): Long =
    listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { dir -> dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }

/** 删除缓存目录下的全部内容，返回释放的大小文本 */
internal fun clearCaches(context: Context): String {
    // Freed size is before minus after, so files that fail to delete are not counted.
    val before = cacheBytes(context)
    listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    return sizeText(before - cacheBytes(context))
}

/** 当前缓存总大小文本 */
internal fun cacheSizeText(context: Context): String = sizeText(cacheBytes(context))

private fun sizeText(bytes: Long): String = when {
    // For example, 500 gives 500B and 1536 gives 1.5KB.
    bytes < 1024 -> "${bytes}B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024.0)
}
