/*
 * Compose tests of form controls, rendered alone with createComposeRule. PickerField and
 * DatePickField must report the picked index and a yyyy-MM-dd date through their callbacks once 确定
 * is tapped. ChineseDatePickerDialog, given a maxDate in the past, must still offer that year.
 * ModalInput with required text keeps its confirm button disabled until the text is more than
 * blanks, and then hands the text back.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pritarel.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormFieldsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun wheelFieldsReturnThePickedIndexAndDate() {
        var picked = -1
        var date = ""
        rule.setContent {
            Column {
                // The picker starts at index -1 with an empty value. 全家福 is the third option, so
                // picking it must report index 2.
                PickerField(listOf("标准套餐", "精修套餐", "全家福"), -1, "", { picked = it }, "选择套餐")
                DatePickField("2026-03-05", { date = it }, "选择日期")
            }
        }
        rule.onNodeWithText("选择套餐").performClick()
        rule.onNodeWithText("全家福").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.runOnIdle { assertEquals(2, picked) }

        // The date field is opened by tapping the date it currently shows.
        rule.onNodeWithText("2026-03-05").performClick()
        // Only the day wheel moves, from 2026-03-05 to the 7th, so the year and month stay as they
        // were: 2026-03-07.
        rule.onNodeWithText("7日").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.runOnIdle { assertEquals("2026-03-07", date) }
    }

    @Test fun dateWheelWithOnlyAPastMaximumOffersTheYearsUpToIt() {
        var date = ""
        // With no initial date and a maximum of 2020-06-30, the year wheel must include 2020.
        // Confirming at once yields a date in that year, and only its year is checked.
        rule.setContent { ChineseDatePickerDialog("", {}, { date = it }, maxDate = "2020-06-30") }
        rule.onNodeWithText("2020年").assertExists()
        rule.onNodeWithText("确定").performClick()
        rule.runOnIdle { assertEquals("2020", date.take(4)) }
    }

    @Test fun modalInputRefusesABlankRequiredText() {
        var got: String? = null
        rule.setContent { ModalInput("免补传放行", "原因会记入操作日志", "请填写原因", { got = it }, {}, true, "确认放行", "取消") }
        rule.onNodeWithText("确认放行").assertIsNotEnabled()
        // Two spaces count as blank, so the button stays disabled.
        rule.onNode(hasSetTextAction()).performTextInput("  ")
        // A click on the disabled button must not reach the callback, so got stays null.
        rule.onNodeWithText("确认放行").assertIsNotEnabled().performClick()
        assertNull(got)
        rule.onNode(hasSetTextAction()).performTextInput("照片已丢失")
        rule.onNodeWithText("确认放行").assertIsEnabled().performClick()
        // The callback gets exactly 照片已丢失, even though two spaces were typed into the field first.
        rule.runOnIdle { assertEquals("照片已丢失", got) }
    }
}
