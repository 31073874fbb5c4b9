package com.pritarel.app.ui.feedback

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun feedbackIsSentAndThePageCloses() {
        TestBackend.signIn()
        rule.runOnIdle { ServiceLocator.navigator.replaceRoot(Route.BMine); ServiceLocator.navigator.push(Route.Feedback) }
        rule.onNodeWithText("提交反馈").performClick()
        rule.waitUntil { ShadowToast.showedToast("请输入反馈内容") }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("希望订单列表能按拍摄日期筛选")
        rule.onNodeWithText("提交反馈").performClick()
        rule.waitUntil(timeoutMillis = 10_000) { ServiceLocator.navigator.current == Route.BMine }
        assertTrue(ShadowToast.showedToast("感谢您的反馈！"))
    }
}
