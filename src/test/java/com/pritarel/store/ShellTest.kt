/*
 * Drives MainActivity under Robolectric against the stub server and checks the app shell: the
 * start route before and after a login, the bottom tabs, the staff-role gate and logout from
 * settings. AppRule runs first; it resets the server before each test and clears ServiceLocator's
 * init flag and LastGood after, so each test starts logged out. Tests log in through TestBackend
 * or the login page, then wait for page text before checking navigator.current.
 */
package com.pritarel.store

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.ui.nav.Route
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Order 0 resets the server before the order-1 rule launches the activity, so the first page
     * already reads seeded data.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Pages fill from the server asynchronously, so the text is polled for up to 10 seconds; the
     * wait throws on timeout.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnLoginLoggedOutAndOnHomeAtTheNextStartAfterALogin() {
        waitFor("逐梦摄影店")
        assertEquals(Route.Login, ServiceLocator.navigator.current)
        // AppEvents.toast must reach a real Android Toast, which Robolectric's ShadowToast
        // records.
        AppEvents.toast("已复制")
        rule.waitForIdle()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())

        TestBackend.signIn()
        // next start of the program: the process starts afresh, StoreApp decides the start route
        ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // With the flag cleared, rerunning the application's onCreate rebuilds ServiceLocator from
        // the saved session, and recreating the activity lets StoreApp pick the start route again.
        rule.activity.application.onCreate()
        rule.activityRule.scenario.recreate()
        waitFor("摄影店工作台")
        assertEquals(Route.BHome, ServiceLocator.navigator.current)
    }

    @Test
    fun eachTabOpensItsPage() {
        TestBackend.signIn()
        rule.runOnUiThread { ServiceLocator.navigator.replaceRoot(Route.BHome) }
        waitFor("摄影店工作台")
        for ((tab, route, text) in listOf(
            Triple("订单", Route.BOrders, "订单管理"),
            Triple("消息", Route.BMessages, "站内通知"),
            Triple("我的", Route.BMine, "账号管理"),
            Triple("首页", Route.BHome, "摄影店工作台"),
        )) {
            rule.onNodeWithText(tab).performClick()
            waitFor(text)
            assertEquals(route, ServiceLocator.navigator.current)
            // Each tab replaces the root instead of pushing a page, so no back entry builds up;
            // the last triple returns to the home tab.
            assertEquals(false, ServiceLocator.navigator.canGoBack)
        }
    }

    @Test
    fun staffRoleGatesPagesRightAfterALogin() {
        waitFor("逐梦摄影店")
        // what the login page keeps: the login answer carries no staff role, AppRoot loads it
        runBlocking {
            val r = ServiceLocator.authApi.login(TestBackend.RETOUCHER, "", "B", password = TestBackend.PASSWORD)
            val user = AppJson.instance.encodeToJsonElement(UserDto.serializer(), r.user) as? JsonObject
            ServiceLocator.session.saveLogin(r.token, "B", user)
        }
        rule.runOnUiThread { ServiceLocator.navigator.replaceRoot(Route.BHome) }
        // The gate needs the role that AppRoot fetches after the login, so the click waits until
        // the session holds it.
        rule.waitUntil(timeoutMillis = 10_000) { ServiceLocator.session.state.value.staffRole == "retoucher" }
        rule.onNodeWithText("订单").performClick()
        waitFor("当前账号角色无权访问该页面")
    }

    @Test
    fun logoutFromSettingsShowsAFreshLoginPage() {
        // Text fields are picked by their order in the tree: 0 is the phone field and 1 is the
        // password field.
        val field = { i: Int -> rule.onAllNodes(hasSetTextAction())[i] }
        waitFor("密码登录")
        rule.onNodeWithText("密码登录").performClick()
        field(0).performTextInput(TestBackend.OWNER)
        field(1).performTextInput(TestBackend.PASSWORD)
        // The toggle is switched on here and must be off again after logout.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("登 录").performClick()
        waitFor("我的")
        rule.onNodeWithText("我的").performClick()
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("设置").performClick()
        waitFor("退出登录 / 切换账号")
        // The item may lie below the visible part of the settings list, so it is scrolled into
        // view before the click.
        rule.onNodeWithText("退出登录 / 切换账号").performScrollTo().performClick()
        waitFor("密码登录")
        field(0).assert(hasText(TestBackend.OWNER))
        rule.onNodeWithText("密码登录").performClick()
        // After logout the phone number is kept but the password is cleared.
        field(1).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        rule.onNode(isToggleable()).assertIsOff()
    }
}
