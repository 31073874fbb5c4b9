/*
 * Asks AppUpdater for a release for the role, then either toasts that the app is up to date (on
 * null) or stores the result in updateInfo.
 */
package com.pritarel.app.ui.settings

import androidx.compose.runtime.MutableState
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppUpdater

/**
 * 后台检查最新版本。
 */
internal suspend fun checkLatestVersion(
    role: String,
    updateInfo: MutableState<AppUpdater.Info?>,
    checking: MutableState<Boolean>,
) {
    try {
        val info = AppUpdater.latest(role)
        if (info == null) AppEvents.toast("当前已是最新版本") else updateInfo.value = info
    } catch (e: Exception) {
        AppEvents.toast("检查失败，请稍后重试")
    } finally {
        // Runs after success and after failure, so checking never stays true.
        checking.value = false
    }
}
