package com.pritarel.h6scratch

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class H6ScratchTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun ordersShow() {
        TestBackend.signIn(TestBackend.ADMIN)
        assertEquals("admin", ServiceLocator.session.state.value.staffRole)
        rule.runOnUiThread { ServiceLocator.navigator.replaceRoot(Route.BOrders) }
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText("王小美", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val id = TestBackend.server.addOrder(customerName = "新来的")
        println("added $id")
    }

    @Test fun secondTestReset() {
        TestBackend.signIn()
        rule.runOnUiThread { ServiceLocator.navigator.replaceRoot(Route.BMessages) }
        Thread.sleep(3000); rule.waitForIdle()
        println(rule.onRoot().printToString())
        println(rule.onRoot().fetchSemanticsNode().config)
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText("待派单", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
