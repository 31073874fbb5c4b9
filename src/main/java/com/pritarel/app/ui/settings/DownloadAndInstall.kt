/*
 * Downloads the APK at info.downloadUrl, toasts progress, launches the installer and clears
 * updateInfo. A failure becomes a toast, and downloading is reset on every path.
 */
package com.pritarel.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppUpdater

/**
 * 下载新版本 APK 并拉起安装。
 */
internal suspend fun downloadAndInstall(
    context: Context,
    info: AppUpdater.Info,
    updateInfo: MutableState<AppUpdater.Info?>,
    downloading: MutableState<Boolean>,
) {
    try {
        val file = AppUpdater.downloadApk(context, info.downloadUrl) { progress ->
            if (progress % 20 == 0) {   // 每20%显示一次进度
                AppEvents.toast("下载中 $progress%")
            }
        }
        AppEvents.toast("下载完成，正在拉起安装…")
        AppUpdater.install(context, file)
        // Reached only if download and install both return without throwing.
        updateInfo.value = null
    } catch (e: Exception) {
        AppEvents.toast(e.message ?: "下载失败，请稍后重试")
    } finally {
        downloading.value = false
    }
}
