/*
 * Runs the settings page inside MainActivity under Robolectric and checks four things: the update
 * check and download, the no-update answer, cache clearing and logout. AppRule is ordered before
 * the Compose rule that launches the activity. Each test starts signed in, with Settings pushed
 * over the Mine tab. All waits go through waitFor, which idles the main looper before each check,
 * because toasts, started activities and navigation happen on that looper and are read through
 * Robolectric shadows.
 */
package com.pritarel.app.ui.settings

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.SessionStore
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsCenterTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val ctx get() = rule.activity.applicationContext
    /**
     * Without idling the looper on each poll, queued main-thread work such as toasts would not run
     * while the test waits; the wait gives up after 10 s.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    @Before fun openSettings() {
        TestBackend.signIn()
        // replaceRoot first, so the stack is exactly Mine then Settings; the cache test relies on
        // this when it pops back.
        rule.runOnIdle { ServiceLocator.navigator.replaceRoot(Route.BMine); ServiceLocator.navigator.push(Route.Settings) }
        waitFor { rule.onAllNodes(hasText("检查更新")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun newerVersionIsDownloadedWithProgressAndInstallIsLaunched() {
        rule.onNodeWithText("检查更新").performClick()
        waitFor { rule.onAllNodes(hasText("发现新版本 0.1.56")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("立即更新").performClick()
        // the download resumes off the main thread: the offer closes only after install is launched
        waitFor { rule.onAllNodes(hasText("发现新版本 0.1.56")).fetchSemanticsNodes().isEmpty() }
        waitFor { ShadowToast.showedToast("下载完成，正在拉起安装…") }
        // showedToast looks at every toast shown so far, so the progress toast still counts after
        // the completion toast.
        assertTrue(ShadowToast.showedToast("下载中 100%"))
        val apk = File(ctx.cacheDir, "updates/update.apk")
        assertTrue(apk.length() > 0)
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.pritarel.store.fileprovider", install.data!!.authority)
    }

    @Test fun sameVersionIsAlreadyLatest() {
        // Makes the installed versionName equal the offered 0.1.56, so the check reports the app
        // as up to date and no update offer appears.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionName = "0.1.56"
        rule.onNodeWithText("检查更新").performClick()
        waitFor { ShadowToast.showedToast("当前已是最新版本") }
        rule.onNodeWithText("立即更新").assertDoesNotExist()
    }

    @Test fun clearingTheCacheFreesItAndRefreshesTheSize() {
        // 3 * 1024 * 1024 bytes, which the clear toast must report as 3.0MB.
        File(ctx.cacheDir, "image_cache").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(3 * 1024 * 1024))
        // Leaving Settings and entering it again makes the page compute the cache size again, now
        // with the written file in it.
        rule.runOnIdle { ServiceLocator.navigator.pop() }
        waitFor { rule.onAllNodes(hasText("检查更新")).fetchSemanticsNodes().isEmpty() }
        rule.runOnIdle { ServiceLocator.navigator.push(Route.Settings) }
        waitFor { rule.onAllNodes(hasText("MB", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("清理缓存").performScrollTo().performClick()
        waitFor { ShadowToast.showedToast("已清理 3.0MB") }
        waitFor { rule.onAllNodes(hasText("0B")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(File(ctx.cacheDir, "image_cache/a.bin").exists())
    }

    @Test fun logoutReturnsToLoginWithoutASession() {
        rule.onNodeWithText("退出登录 / 切换账号").performScrollTo().performClick()
        waitFor { ServiceLocator.navigator.current == Route.Login }
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
        // A fresh SessionStore reads the persisted state, so this checks that the logout reached
        // storage and not only the in-memory session.
        assertFalse(SessionStore(ApplicationProvider.getApplicationContext(), AppJson.instance).state.value.isLoggedIn)
    }
}
