/*
 * Renders NotificationsBody with four fixed items and checks it through the callbacks it is given.
 * Items sharing a refId collapse into one expandable row. The type tabs filter the list, the
 * unread count comes from the items' read flags, 全部已读 calls the mark-all callback, and a left
 * swipe reveals a delete action that needs confirming. The list never changes during the test, so
 * every count shown is derived from these four items.
 */
package com.pritarel.app.ui.components

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsBodyTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Items 1 and 2 share refId 100 and form one group. Item 4 has read = 1, so three items are
     * unread.
     */
    private val list = listOf(
        NotificationItem(1, "new_order", "新订单：李小美", refId = 100, createdAt = "2026-12-01 10:00:00"),
        NotificationItem(2, "order_assigned", "订单已派单", refId = 100, createdAt = "2026-12-01 09:00:00"),
        NotificationItem(3, "new_review", "收到新评价", createdAt = "2026-12-01 08:00:00"),
        NotificationItem(4, "platform_broadcast", "平台公告", read = 1, createdAt = "2026-12-01 07:00:00"),
    )

    @Test fun groupsFiltersMarksReadAndDeletes() {
        var allRead = 0
        val clicked = mutableListOf<Long>()
        val deleted = mutableListOf<Long>()
        rule.setContent {
            // The lambdas count mark-all calls and record the ids of clicked and deleted items for
            // the checks at the end.
            NotificationsBody(list, { allRead++ }, { clicked += it.id }, role = "B", onDelete = { deleted += it.id })
        }
        // One row per refId: the group shows its first item and expands to the rest.
        rule.onNodeWithText("订单已派单", substring = true).assertDoesNotExist()
        // "2" counts the two items with refId 100. Expanding the row reveals item 2.
        rule.onNodeWithText("共 2 条相关消息，展开 ›").performClick()
        rule.onNodeWithText("订单已派单", substring = true).assertIsDisplayed()

        // The 评价 tab shows only the review item, so the order group disappears. Clicking 收到新评价
        // records id 3.
        rule.onNodeWithText("评价").performClick()
        rule.onNodeWithText("新订单：李小美").assertDoesNotExist()
        rule.onNodeWithText("收到新评价").performClick()
        rule.onNodeWithText("全部").performClick()
        rule.onNodeWithText("新订单：李小美").assertIsDisplayed()
        // The count is still 3 after the click, because it comes from the unchanged input list.
        rule.onNodeWithText("3 条未读消息").assertIsDisplayed()
        rule.onNodeWithText("全部已读").performClick()

        // Swiping left reveals 删除 for the read broadcast. 确定 then confirms the deletion.
        rule.onNodeWithText("平台公告").performTouchInput { swipeLeft() }
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.runOnIdle {
            // Expected: only the review was clicked, mark-all ran once, and only item 4 was
            // deleted.
            assertEquals(listOf(3L), clicked)
            assertEquals(1, allRead)
            assertEquals(listOf(4L), deleted)
        }
    }
}
