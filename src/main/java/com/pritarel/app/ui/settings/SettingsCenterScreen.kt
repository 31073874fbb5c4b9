/*
 * Renders the settings page: per-role notification switches stored in SettingsPrefs, a cache row
 * whose size is recomputed whenever a counter changes, an update check that can open a version
 * dialog, and a logout button. Local Compose state ties the pieces together. checking and
 * downloading block re-entry and relabel the update row. A non-null updateInfo shows the dialog.
 * tick drives the cache size effect. The helpers for cache and update work receive these state
 * holders directly.
 */
package com.pritarel.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.core.AppUpdater
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.SettingsPrefs
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Data for one toggle row; private, so it is visible only inside this file.
 */
private data class ToggleItem(val key: String, val label: String, val desc: String)

/** 可单独关闭的通知类型（本地开关，按角色保存） */
private val TOGGLES = listOf(
    ToggleItem("new_order", "新订单通知", "有新订单时提醒"),
    ToggleItem("reshoot_apply", "补拍申请通知", "顾客申请补拍时提醒"),
    ToggleItem("refund_apply", "退款申请通知", "顾客申请退款时提醒"),
)

/** 设置中心：通知开关、缓存清理、检查更新、退出登录（切换账号）。 */
@Composable
fun SettingsCenterScreen(role: String, onLoggedOut: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * One state per TOGGLES entry, in the same order and read from prefs. It is keyed on role, so
     * another role reloads its own values. switches[i] must stay aligned with TOGGLES[i].
     */
    val switches = remember(role) { TOGGLES.map { mutableStateOf(SettingsPrefs.notificationEnabled(role, it.key)) } }

    // tick 递增即重新计算缓存大小
    val tick = remember { mutableLongStateOf(0) }
    /**
     * Shown until the first size calculation finishes.
     */
    var cacheText by remember { mutableStateOf("计算中...") }
    /**
     * Runs on first composition and again whenever tick changes. The size is computed on IO and
     * assigned back on the composition's dispatcher.
     */
    LaunchedEffect(tick.longValue) { cacheText = withContext(Dispatchers.IO) { loadCacheSize(ctx) } }

    val checking = remember { mutableStateOf(false) }
    val updateInfo = remember { mutableStateOf<AppUpdater.Info?>(null) }
    val downloading = remember { mutableStateOf(false) }

    PageScaffold("设置", true, onBack) {
        CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx())) {
            InnerTitle("消息通知")
            TOGGLES.forEachIndexed { i, t ->
                Row(Modifier.fillMaxWidth().padding(vertical = 16.rpx()), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(t.label, color = Pal.ink, fontSize = 28.rpxText(), fontWeight = FontWeight.SemiBold)
                        Text(t.desc, color = Pal.ink45, fontSize = 22.rpxText(), modifier = Modifier.padding(top = 6.rpx()))
                    }
                    Switch(
                        checked = switches[i].value,
                        onCheckedChange = { on -> switches[i].value = on; SettingsPrefs.setNotificationEnabled(role, t.key, on) },
                    )
                }
                // Draws dividers only between rows, not after the last one.
                if (i != TOGGLES.lastIndex) Hairline()
            }
        }
        CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx())) {
            // Runs on IO and hands tick along with the context to clearCaches.
            SettingRow("清理缓存", cacheText) { scope.launch(Dispatchers.IO) { clearCaches(ctx, tick) } }
            Hairline()
            // checking takes precedence over downloading. When neither is running, the row shows
            // an arrow.
            val updateText = if (checking.value) "检查中..." else if (downloading.value) "下载中..." else "›"
            SettingRow("检查更新", updateText) {
                // No new check starts while one is running or a download is in progress.
                if (!checking.value && !downloading.value) {
                    // Set before launching, so a quick second tap fails the guard above.
                    checking.value = true
                    scope.launch { checkLatestVersion(role, updateInfo, checking) }
                }
            }
        }
        Column(Modifier.padding(horizontal = 24.rpx(), vertical = 32.rpx())) {
            // markSwitch must run before clearLogin, because clearing the session makes
            // LoginViewModel reset and read takeSwitchPrefill.
            PrimaryButton(
                text = "退出登录 / 切换账号",
                onClick = {
                    // 记住当前账号，登录页预填
                    SettingsPrefs.markSwitch()
                    ServiceLocator.session.clearLogin()
                    onLoggedOut()
                },
            )
        }
    }

    /**
     * The dialog stays open while updateInfo is non-null. For a forced update, neither outside
     * taps nor a dismiss button can clear it.
     */
    updateInfo.value?.let { info ->
        AlertDialog(
            // 强制更新不可关闭
            onDismissRequest = { if (!info.force && !downloading.value) updateInfo.value = null },
            title = { Text("发现新版本 ${info.version}") },
            text = { Text(info.changelog.ifBlank { "修复已知问题，提升使用体验" }) },
            confirmButton = {
                TextButton(
                    enabled = !downloading.value,
                    onClick = {
                        downloading.value = true
                        scope.launch { downloadAndInstall(ctx, info, updateInfo, downloading) }
                    },
                ) { Text(if (downloading.value) "下载中..." else "立即更新") }
            },
            dismissButton = if (info.force) null else {
                { TextButton(enabled = !downloading.value, onClick = { updateInfo.value = null }) { Text("稍后再说") } }
            },
        )
    }
}

/**
 * A row clickable over its full width. The title fills the remaining space and pushes the value to
 * the right edge.
 */
@Composable
private fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 26.rpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Pal.ink, fontSize = 28.rpxText(), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(value, color = Pal.ink45, fontSize = 24.rpxText())
    }
}
