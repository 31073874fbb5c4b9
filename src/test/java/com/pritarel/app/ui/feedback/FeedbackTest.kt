/*
 * Signs in, opens Feedback on top of BMine, and submits twice. The first submit, with empty text,
 * must give a toast and stay on the page. The second, with text, must return to BMine and thank
 * the user. Each wait idles Robolectric's main looper on every poll, because the composition's
 * coroutines are queued on a StandardTestDispatcher and would not run otherwise.
 */
package com.pritarel.app.ui.feedback

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test fun feedbackIsSentAndThePageCloses() {
        TestBackend.signIn()
        // replaceRoot then push puts Feedback on top of BMine, so closing the page should land on
        // BMine.
        rule.runOnIdle { ServiceLocator.navigator.replaceRoot(Route.BMine); ServiceLocator.navigator.push(Route.Feedback) }
        rule.waitUntil { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasText("提交反馈")).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings the button into view first, in case it sits below the visible
        // part of the page.
        rule.onNodeWithText("提交反馈").performScrollTo().performClick()
        rule.waitUntil { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.showedToast("请输入反馈内容") }
        // The first editable node is the feedback text box.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("希望订单列表能按拍摄日期筛选")
        rule.onNodeWithText("提交反馈").performScrollTo().performClick()
        // The page's return to BMine shows the server accepted the feedback. The 10 s limit covers
        // that round trip.
        rule.waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); ServiceLocator.navigator.current == Route.BMine }
        // The thank-you toast is checked only after the navigation.
        rule.waitUntil { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.showedToast("感谢您的反馈！") }
    }
}
