/*
 * Tests the location picker and the location preview in MainActivity, against TestBackend. Each
 * test signs in, sets MapPickHub.onResult to record every result into picks, and opens its route
 * on top of BMine. Confirming hands back a LocationPick, and leaving with back hands back null.
 * The picker tests cover keyword search filling the name and address, snapping to a nearby place
 * within 40 m with a hint that switches to free picking, and confirm refusing without a point. The
 * preview test covers a reverse-geocoded address, or a message when none is found. moveMapTo finds
 * the MapView in the window and moves its camera, as the end of a drag would.
 */
package com.pritarel.app.ui.mappicker

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapPickerTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Holds every result the hub delivers, in order. A back press adds null.
     */
    private val picks = mutableListOf<LocationPick?>()
    private val nav get() = ServiceLocator.navigator

    @Before
    fun signIn() = TestBackend.signIn()

    private fun waitFor(text: String) =
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun open(route: Route) {
        rule.runOnUiThread {
            nav.replaceRoot(Route.BMine)
            // The callback is set before the push, so the picker's result reaches this test's
            // list.
            MapPickHub.onResult = { picks += it }
            nav.push(route)
        }
        rule.waitForIdle()
    }

    /** Moves the stand-in map's camera as a drag would end. */
    private fun moveMapTo(lat: Double, lng: Double) {
        // Depth-first search of the view tree, returning the first MapView found, or null if there
        // is none.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! makes the test fail at once if no MapView is present.
        rule.runOnUiThread { find(rule.activity.window.decorView)!!.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng))) }
        rule.waitForIdle()
    }

    @Test
    fun keywordSearchListsTheMatchesAndPickingOneFillsNameAndAddressAndConfirmHandsItBack() {
        open(Route.LocationPicker(null))
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("雁塔")
        rule.onNodeWithText("搜索").performClick()
        waitFor("大雁塔")
        rule.onNodeWithText("小雁塔").assertExists()
        rule.onNodeWithText("陕西省西安市雁塔区小寨东路91号").assertExists()   // 陕西历史博物馆, in 雁塔区
        // 西安钟楼 does not match the keyword, so it must not be listed.
        assertTrue(rule.onAllNodesWithText("西安钟楼").fetchSemanticsNodes().isEmpty())

        rule.onNodeWithText("大雁塔").performClick()
        rule.waitForIdle()
        // Picking a result puts its name in the editable name field.
        rule.onNode(hasSetTextAction() and hasText("大雁塔")).assertExists()
        rule.onNodeWithText("陕西省西安市雁塔区雁塔路大慈恩寺内").assertExists()
        assertTrue(rule.onAllNodesWithText("小雁塔").fetchSemanticsNodes().isEmpty())   // the list closed

        rule.onNodeWithText("确认选点").performClick()
        rule.waitForIdle()
        // The pick carries the chosen place's name, address and coordinates, delivered exactly
        // once.
        assertEquals(listOf(LocationPick("大雁塔", "陕西省西安市雁塔区雁塔路大慈恩寺内", 34.21824, 108.96406)), picks)
        // Confirming also pops the picker off BMine.
        assertEquals(Route.BMine, nav.current)
    }

    @Test
    fun movingTheMapNearAPlaceSnapsWithin40mAndTheHintTogglesFreePicking() {
        open(Route.LocationPicker(null))
        // 50 m north of 西安钟楼 (34.261016, 108.942552): found in the 60 m bound, but beyond 40 m
        moveMapTo(34.261466, 108.942552)
        waitFor("陕西省西安市碑林区东大街与南大街交汇处")   // the reverse-geocoded address
        // The hint shows the map's own coordinates to six decimals, and the mode is still
        // snapping.
        rule.onNodeWithText("已选坐标：34.261466, 108.942552 · 吸附模式（点此切换）").assertExists()
        // At 50 m there is no snap, so the name field is not filled with 西安钟楼.
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("西安钟楼")).fetchSemanticsNodes().isEmpty())

        // 25 m north: snaps
        moveMapTo(34.261241, 108.942552)
        waitFor("已吸附到「西安钟楼」 · 点此改为自由选点")
        rule.onNode(hasSetTextAction() and hasText("西安钟楼")).assertExists()

        // Tapping the hint switches to free picking, so confirm uses the map's centre instead of
        // the place's coordinates.
        rule.onNodeWithText("已吸附到「西安钟楼」 · 点此改为自由选点").performClick()
        waitFor("自由选点模式 · 点此恢复吸附")
        rule.onNodeWithText("确认选点").performClick()
        rule.waitForIdle()
        // The latitude expected is 34.261241, where the map stopped, not 34.261016, where the
        // place is.
        assertEquals(34.261241, picks.single()!!.lat, 1e-9)   // back where the map stopped
        assertEquals(108.942552, picks.single()!!.lng, 1e-9)
    }

    @Test
    fun confirmNeedsAPointAndBackHandsBackNoPick() {
        open(Route.LocationPicker(null))
        // With no point chosen, confirm shows a message and hands back nothing.
        rule.onNodeWithText("确认选点").performClick()
        waitFor("请先点击地图或搜索选择位置")
        assertTrue(picks.isEmpty())
        // Back with nothing chosen delivers null and returns to BMine.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(listOf<LocationPick?>(null), picks)
        assertEquals(Route.BMine, nav.current)
    }

    @Test
    fun previewShowsTheReverseGeocodedAddressOrSaysItFoundNone() {
        // The preview shows the given name and the address reverse-geocoded from these
        // coordinates.
        open(Route.LocationPreview("钟楼拍摄点", 34.2611, 108.9427))
        waitFor("陕西省西安市碑林区东大街与南大街交汇处")
        rule.onNodeWithText("钟楼拍摄点").assertExists()
        rule.runOnUiThread { nav.pop() }
        rule.waitForIdle()   // the page leaves first: the next preview is a new one
        rule.runOnUiThread { nav.push(Route.LocationPreview("郊外", 34.4, 109.2)) }
        // For coordinates with no known address, the preview shows the not-found text instead.
        waitFor("（未解析到详细地址）")
    }
}
