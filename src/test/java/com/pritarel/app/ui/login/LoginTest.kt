/*
 * Compose tests of the login page inside MainActivity, run against TestBackend's accounts. They
 * cover SMS-code login, staff password login that knows the staff role in the same run, refusal
 * without the agreement, staying on Login after a wrong code, a forced password reset, and a
 * tapped role tab that survives recomposition. The last test covers a login page composed before
 * the session ends, which keeps its store role. Fields are found by the index of editable nodes,
 * and the only toggleable node is the agreement checkbox, which must be on for a login to proceed.
 * Waits idle the main looper on each poll, because effects run on a StandardTestDispatcher.
 */
package com.pritarel.app.ui.login

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.SettingsPrefs
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val nav get() = ServiceLocator.navigator
    /**
     * Each access reads the session's current state again, so checks after a wait see the latest
     * value and not a snapshot.
     */
    private val session get() = ServiceLocator.session.state.value

    /**
     * Index 0 is the phone or account field. Index 1 is the code or password field.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Types the phone, asks for a code and types the one the server sent. */
    private fun typeCode(phone: String) {
        field(0).performTextInput(phone)
        rule.onNodeWithText("发送验证码").performClick()
        waitFor { TestBackend.server.codeFor(phone) != null }
        // The wait holds until exactly two editable fields exist, so index 1 refers to the code
        // field.
        rule.waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        field(1).performTextInput(TestBackend.server.codeFor(phone)!!)
    }

    @Test fun smsCodeLoginReachesHome() {
        typeCode(TestBackend.OWNER)
        // Right after a successful send, the button shows a countdown starting at 60s.
        rule.onNodeWithText("60s").assertExists()
        // Ticks the agreement. Without it, the login is refused, as the third test shows.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("登 录").performClick()
        waitFor { nav.current == Route.BHome }
        assertTrue(session.isLoggedIn)
        assertEquals("B", session.role)
        // A successful SMS login remembers the phone number in SettingsPrefs.
        assertEquals(TestBackend.OWNER, SettingsPrefs.lastLoginPhone())
    }

    @Test fun passwordLoginKnowsTheStaffRoleInTheSameRun() {
        rule.onNodeWithText("密码登录").performClick()
        field(0).performTextInput(TestBackend.ADMIN)
        field(1).performTextInput(TestBackend.PASSWORD)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("登 录").performClick()
        // Reaching BHome is not enough: the admin staff role must already be known in this same
        // run, without a restart.
        waitFor { nav.current == Route.BHome && session.staffRole == "admin" }
    }

    @Test fun refusesWithoutAgreementAndStaysOnAWrongCode() {
        typeCode(TestBackend.OWNER)
        rule.onNodeWithText("登 录").performClick()
        waitFor { ShadowToast.showedToast("请先阅读并同意《用户协议》和《隐私政策》") }
        assertEquals(Route.Login, nav.current)

        field(1).performTextClearance()
        // Whichever of 000000 and 111111 differs from the code actually sent is used, so the code
        // typed is certain to be wrong.
        val wrong = if (TestBackend.server.codeFor(TestBackend.OWNER) == "000000") "111111" else "000000"
        field(1).performTextInput(wrong)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("登 录").performClick()
        // The latest toast must be exactly this message, not just any toast shown earlier.
        waitFor { ShadowToast.getTextOfLatestToast() == WRONG_CODE }
        // ApiClient shows the toast before the page leaves its 登录中... state
        waitFor { runCatching { rule.onNodeWithText("登 录").assertExists() }.isSuccess }
        assertEquals(Route.Login, nav.current)
        assertFalse(session.isLoggedIn)
    }

    @Test fun mustChangePasswordGoesToResetAndResetReturnsToLogin() {
        rule.onNodeWithText("密码登录").performClick()
        field(0).performTextInput(TestBackend.MUST_RESET)
        field(1).performTextInput(TestBackend.PASSWORD)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("登 录").performClick()
        waitFor { nav.current == Route.ResetPassword(true) }
        rule.waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        field(0).performTextInput("newpass1")
        field(1).performTextInput("newpass1")
        rule.onNodeWithText("确认").performClick()
        // A finished reset returns to Login, and the user is not logged in.
        waitFor { nav.current == Route.Login }
        assertFalse(session.isLoggedIn)
    }

    @Test fun aTappedRoleTabSticksWhenThePageIsComposedAgain() {
        val brand = mutableStateOf("逐梦")
        // The activity's content becomes LoginScreen alone, with two role tabs, B first.
        // brand.value is read inside the content lambda, so changing it recomposes the page with a
        // new title.
        rule.runOnUiThread { rule.activity.setContent { LoginScreen(listOf("B" to "摄影店", "A" to "妆造店"), brandTitle = brand.value) } }
        waitFor { runCatching { rule.onNodeWithText("妆造店").assertExists() }.isSuccess }
        rule.onNodeWithText("妆造店").performClick()
        val hint = "妆造店：新手机号首次登录将自动引导「注册店铺」"
        waitFor { runCatching { rule.onNodeWithText(hint).assertExists() }.isSuccess }
        rule.runOnUiThread { brand.value = "逐梦摄影" }   // the caller composes the page again
        waitFor { runCatching { rule.onNodeWithText("逐梦摄影").assertExists() }.isSuccess }
        // Three rounds of idling let any state reset caused by the recomposition run before the
        // hint is checked.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
        // The A tab's hint is still shown, so the tapped tab was kept.
        rule.onNodeWithText(hint).assertExists()
    }

    /** A 401's return to login can compose the page before the session's end reaches its view model. */
    @Test fun loginPageComposedBeforeTheSessionEndsKeepsTheStoreRole() {
        // The password test is reused to start logged in as the admin, on BHome.
        passwordLoginKnowsTheStaffRoleInTheSameRun()
        // The page is composed while the session is still logged in.
        rule.runOnUiThread { nav.replaceRoot(Route.Login) }
        val hint = "摄影店：管理员 / 修图师 / 客服 请用网页后台注册的账号登录"
        waitFor { runCatching { rule.onNodeWithText(hint).assertExists() }.isSuccess }
        // The session ends only after the page is already showing.
        ServiceLocator.session.clearLogin()
        waitFor { runCatching { rule.onNode(isToggleable()).assertIsOff() }.isSuccess }   // the form is reset
        // After the form resets, the B hint still shows.
        rule.onNodeWithText(hint).assertExists()
        rule.onNodeWithText("密码登录").performClick()
        // Only the password is typed, so the account field must still hold a usable account for
        // the login below to reach BHome.
        field(1).performTextInput(TestBackend.PASSWORD)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("登 录").performClick()
        waitFor { nav.current == Route.BHome && session.isLoggedIn }
    }

    private companion object {
        /**
         * Compared with equals against the latest toast, so it must match the server's message
         * exactly.
         */
        const val WRONG_CODE = "验证码错误或已过期"
    }
}
