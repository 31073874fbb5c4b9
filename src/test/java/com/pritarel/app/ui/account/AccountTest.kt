/*
 * Compose tests of the account page inside MainActivity, run against TestBackend. @Before signs
 * in, opens Account on top of BMine, and waits until the owner's number is shown. Each test then
 * opens one sheet by the index of its 修改 or 绑定 button, fills the editable fields by index, and
 * confirms. Changing the password, and the two-step phone rebind, must both end on Login, logged
 * out, with the matching toast. Binding an email must leave the next sheet ready to confirm. Every
 * wait idles Robolectric's main looper on each poll, because the composition's coroutines are
 * queued on a StandardTestDispatcher.
 */
package com.pritarel.app.ui.account

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import org.junit.Assert.assertFalse
import org.junit.Before
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val app = AppRule()
    /**
     * The StandardTestDispatcher queues effect coroutines instead of running them at once, which
     * is why waitFor idles the looper on each poll.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val server get() = TestBackend.server
    /**
     * Indexes every node that takes text input, in the order the tree yields them. The meaning of
     * an index depends on which sheet is open.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Each poll first runs whatever is posted to the main looper, such as navigation or toasts,
     * then checks the condition. It gives up after 10 s.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun waitText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for an exact count, which tells which sheet is showing: 3 fields for the password
     * sheet, 1 for the first phone step, 2 for the second phone step or the email sheet.
     */
    private fun waitFields(n: Int) = waitFor { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == n }
    /**
     * The checks run in order: the route reaches Login, the session is logged out, then the toast
     * has been shown.
     */
    private fun endsAtLogin(toast: String) {
        waitFor { ServiceLocator.navigator.current == Route.Login }
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
        waitFor { ShadowToast.showedToast(toast) }
    }

    @Before fun openAccount() {
        TestBackend.signIn()
        // replaceRoot then push leaves Account on top of BMine, so the page has something to
        // return to.
        rule.runOnIdle { ServiceLocator.navigator.replaceRoot(Route.BMine); ServiceLocator.navigator.push(Route.Account) }
        waitText(TestBackend.OWNER)
    }

    @Test fun changingThePasswordEndsAtLogin() {
        // Index 1 opens the three-field password sheet. Index 0 opens the phone sheet.
        rule.onAllNodesWithText("修改")[1].performClick()
        waitFields(3)
        field(0).performTextInput(TestBackend.PASSWORD)
        field(1).performTextInput("newpass1")
        field(2).performTextInput("newpass1")
        rule.onNodeWithText("确 定").performScrollTo().performClick()
        endsAtLogin("密码已修改，请重新登录")
    }

    @Test fun phoneRebindSendsToTheNewNumberAndEndsAtLogin() {
        rule.onAllNodesWithText("修改")[0].performClick()
        waitFields(1)
        rule.onNodeWithText("发送验证码").performClick()
        // codeFor stays null until the server has sent a code to that number, so this wait shows
        // the send went through.
        waitFor { server.codeFor(TestBackend.OWNER) != null }
        field(0).performTextInput(server.codeFor(TestBackend.OWNER)!!)
        rule.onNodeWithText("确 定").performScrollTo().performClick()
        waitText("修改手机号 · 第 2 步")
        // the first number's countdown must not come back on step 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFields(2)
        // The new number must not be registered yet for the rebind to accept it.
        field(0).performTextInput(TestBackend.UNREGISTERED)
        rule.onNodeWithText("发送验证码").performClick()
        waitFor { server.codeFor(TestBackend.UNREGISTERED) != null }
        field(1).performTextInput(server.codeFor(TestBackend.UNREGISTERED)!!)
        rule.onNodeWithText("确 定").performScrollTo().performClick()
        endsAtLogin("手机号已更新，请重新登录")
    }

    @Test fun afterBindingAnEmailTheNextSheetIsNotBusy() {
        rule.onNodeWithText("绑定").performClick()
        waitFields(2)
        // The email address is also the key under which the server records the code it sent.
        field(0).performTextInput("owner@zhumeng.example")
        rule.onNodeWithText("发送验证码").performClick()
        waitFor { server.codeFor("owner@zhumeng.example") != null }
        field(1).performTextInput(server.codeFor("owner@zhumeng.example")!!)
        rule.onNodeWithText("确 定").performScrollTo().performClick()
        // Three 修改 buttons mean the email row has switched from 绑定 to 修改, so the bind has finished
        // and the page is showing it.
        waitFor { rule.onAllNodes(hasText("修改")).fetchSemanticsNodes().size == 3 }
        rule.onAllNodesWithText("修改")[1].performClick()
        waitFields(3)
        // The new sheet's confirm button shows its normal 确 定 label right away.
        rule.onNodeWithText("确 定").assertExists()
    }
}
