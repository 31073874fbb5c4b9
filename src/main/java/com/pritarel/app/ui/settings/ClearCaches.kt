package com.pritarel.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableLongState
import com.pritarel.app.core.AppEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清理缓存，完成后在主线程提示释放的大小，并递增 tick 以刷新缓存展示。
 */
internal suspend fun clearCaches(
    context: Context,
    tick: MutableLongState,
) {
    // This calls the overload taking only a context, not this function.
    val freed = clearCaches(context)
    withContext(Dispatchers.Main) {
        AppEvents.toast("已清理 $freed")
        // Bumping tick makes the cache size display reload.
        tick.value += 1
    }
}
