/*
 * Drives the store owner's pages through MainActivity under Robolectric against TestBackend's
 * server. Each test signs in, makes the page under test the navigator's root, works the UI and
 * then reads the result back from the server through ServiceLocator.api. The helpers split waiting
 * by where the evidence lives: text in the Compose semantics tree, toasts and navigation through
 * the main looper, and dialogs through a hand-driven clock. Text fields are addressed by their
 * index among nodes that have a SetText action, and buttons without visible text by their position
 * in blankButtons, so both depend on what is composed at the moment of the call.
 */
package com.pritarel.app.ui.store

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.voice.VoiceWatch
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The store's own pages, each job driven through the real app against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")   // tall enough for every list row to be composed
class StorePagesTest {
    /**
     * AppRule runs before the Compose rule launches MainActivity.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val nav get() = ServiceLocator.navigator
    /**
     * The timeout in milliseconds shared by every wait helper below.
     */
    private val T = 30_000L   // the server stand-in shares two cores with the build

    /**
     * Signs in as phone, the owner by default, then makes route the only stack entry, so each test
     * starts with no back history; waitForIdle lets the first composition run.
     */
    private fun open(route: Route, phone: String = TestBackend.OWNER) {
        TestBackend.signIn(phone)
        rule.runOnUiThread { nav.replaceRoot(route) }
        rule.waitForIdle()
    }

    /**
     * A substring match, true as soon as any node's text contains the given text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(T) { shown(text) }
    private fun waitGone(text: String) = rule.waitUntil(T) { !shown(text) }
    /** Waits, letting the main looper run, until [cond] holds (toasts and navigation are not in the semantics tree). */
    private fun until(cond: () -> Boolean) = rule.waitUntil(T) { rule.waitForIdle(); cond() }
    /**
     * Only the latest toast is compared, so a later toast hides an earlier one; on timeout the
     * error names the toast that was actually seen.
     */
    private fun waitToast(text: String) = try { until { ShadowToast.getTextOfLatestToast() == text } }
        catch (e: androidx.compose.ui.test.ComposeTimeoutException) { throw AssertionError("no toast \"$text\"; the last one: \"${ShadowToast.getTextOfLatestToast()}\"") }
    /**
     * Exact match by default; performClick fails when the text matches no node or more than one.
     */
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()
    /**
     * Counts only whole-text matches, so count("3") counts nodes whose text is just 3.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Indexes every node that accepts text input, in the order the semantics tree lists them.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Replaces the field's whole text through the SetText semantics action instead of typing it.
     */
    private fun setText(i: Int, v: String) = field(i).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(v)) }
    /**
     * A dialog's text field gets the focus, its blinking cursor keeps a self-advancing test clock busy, and under
     * Robolectric the dialog window's pending Compose layout is never run: while such a dialog is open the clock is
     * driven by hand and [frames] runs the pending layouts of every Compose root.
     */
    private fun handClock(block: () -> Unit) { rule.mainClock.autoAdvance = false; try { block() } finally { rule.mainClock.autoAdvance = true } }
    /**
     * On each poll the paused Compose clock moves 100 ms and the looper runs 20 ms of posted work.
     * Then every Compose root is found among the window roots that WindowManagerGlobal holds, and
     * each one with pending work is forced to measure and lay out. cond is checked only once no
     * root is still pending, so it sees laid-out content.
     */
    private fun frames(cond: () -> Boolean) = rule.waitUntil(T) {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val pending = rule.runOnUiThread<Int> {
            // Reached by reflection because WindowManagerGlobal and its mViews list of window root
            // views are hidden platform classes.
            val wm = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
            // Flattens a view tree depth-first, the view itself first, so Compose roots anywhere
            // below a window root are found.
            fun roots(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
            val all = (wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<*>).flatMap { roots(it as View) }
                .filterIsInstance<ViewRootForTest>()
            all.filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // Counted again after the forced pass, because a layout can leave more work pending.
            all.count { it.hasPendingMeasureOrLayout }
        }
        pending == 0 && cond()
    }
    /**
     * True only when exactly one text field holds exactly v; for example, a typed 136-0000-0209
     * must show as 13600000209.
     */
    private fun filled(v: String) = rule.onAllNodes(hasSetTextAction() and hasText(v)).fetchSemanticsNodes().size == 1

    /** Picks [label] in the wheel a picker field opens and confirms it. */
    private fun pick(field: String, label: String) {
        waitFor(field); click(field); waitFor("确定")
        // Takes the last node whose text contains label; the substring match lets a row with extra
        // text still match.
        rule.onAllNodesWithText(label, substring = true).onLast().performClick()
        click("确定"); rule.waitForIdle()
    }

    /** Buttons whose labels are among the hidden (blanked) strings. */
    private fun blankButtons(inDialog: Boolean = false): List<SemanticsNodeInteraction> {
        // Click targets whose text is empty; with inDialog set, only those inside a dialog are
        // kept.
        val m = hasClickAction() and hasText("")
        val nodes = rule.onAllNodes(if (inDialog) m and hasAnyAncestor(isDialog()) else m)
        // Each interaction is built from an index and looks up its node again when used, so
        // callers call blankButtons again after the UI changes.
        return List(nodes.fetchSemanticsNodes().size) { nodes[it] }
    }

    /**
     * runBlocking holds the test thread until the GET returns; the cast expects a JSON object
     * body.
     */
    private fun backend(path: String) = runBlocking { ServiceLocator.api.get(path) } as JsonObject
    private fun order(id: Long) = backend("/api/orders/$id")["order"] as JsonObject
    /**
     * The content of a primitive field, or empty when the key is missing or the value is not a
     * primitive.
     */
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.content.orEmpty()

    @Test
    fun dashboardCountsTheOrdersClosesANoticeAndRefreshesOnAnOrderEvent() {
        open(Route.BHome)
        // Waiting for the dispatch label first ensures the dashboard figures have loaded before
        // they are counted.
        waitFor("派单（2 单待派）")
        // 今日拍摄 3, 待派单 2, 进行中 3 (pending_shoot, arrived, shooting), 总订单 7 of store 1
        assertEquals(listOf(2, 1, 1), listOf(count("3"), count("2"), count("7")))
        waitFor("系统升级")
        // Closing the current notice brings up the next one; the tab switch afterwards checks that
        // the closed notice stays gone after leaving the tab and coming back.
        rule.onNode(hasContentDescription("关闭当前公告")).performClick()
        waitFor("旺季提醒")
        rule.runOnUiThread { nav.switchTab(Route.BMine); nav.switchTab(Route.BHome) }
        waitFor("旺季提醒")
        assertFalse(shown("系统升级"))

        TestBackend.server.addOrder(customerName = "新来的")
        // Passes 0 rather than the new id, yet the dashboard must still reload; the total goes
        // from 7 to 8.
        AppEvents.ordersChanged(0)
        waitFor("派单（3 单待派）")
        assertEquals(1, count("8"))
    }

    @Test
    fun ordersFilterByStatusChipSearchByKeywordRefreshOnAnOrderEventAndOpenAnOrder() {
        open(Route.BHome)
        rule.onNodeWithText("订单").performClick()
        waitFor("B202612010007")
        // The pending-dispatch chip keeps orders 1 and 2 and hides 3.
        click("待派单"); rule.waitForIdle()
        assertEquals(listOf(true, true, false), listOf("B202612010001", "B202612010002", "B202612010003").map(::shown))
        click("全部")
        // The search box is the first text field here; the keyword matches beyond order numbers,
        // since it finds order 3 by a WeChat id.
        field(0).performTextInput("zm_love")   // 赵敏's WeChat id
        waitGone("B202612010001")
        assertEquals(listOf(true, false), listOf("B202612010003", "B202612010004").map(::shown))
        click("×")
        waitFor("B202612010001")

        val id = TestBackend.server.addOrder(customerName = "新来的")
        // Unlike the dashboard test, this passes the new order's real id.
        AppEvents.ordersChanged(id)
        waitFor("新来的")
        click("B202612010003")
        rule.waitForIdle()
        // B202612010003 has server id 103, so tapping its row pushes the detail route for 103.
        assertEquals(Route.BOrderDetail(103), nav.current)
    }

    @Test
    fun dispatchPageSendsAnOrderToALinkedPhotographer() {
        open(Route.BHome)
        click("派单（2 单待派）")
        waitFor("B202612010001")
        rule.onAllNodesWithText("选择摄影师 ›")[0].performClick()   // newest first: 102
        waitFor("张摄影")
        assertFalse(shown("赵晨"))   // only linked photographers are offered
        click("张摄影"); click("确认派单")
        waitToast("派单成功")
        waitGone("B202612010002")
        // Order 102 is now pending_shoot with photographer 201, the id that 张摄影's detail route
        // uses in photographersAreRemovedAndOpened; order 101 is untouched.
        assertEquals(listOf("pending_shoot", "201"), order(102).let { listOf(it.s("status"), it.s("photographerId")) })
        assertEquals("pending_dispatch", order(101).s("status"))
    }

    @Test
    fun orderDetailDispatchesAndReassignsThroughItsBlankLabelledButtonsAndOpensTheLocation() {
        open(Route.BOrderDetail(102))
        waitFor("B202612010002")
        // copy chip, dispatch, transfer, release: their labels are hidden strings
        assertEquals(4, blankButtons().size)
        blankButtons()[0].performClick()
        waitToast("订单信息已复制")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The fourth line of the copied text holds the shoot location with its address.
        assertEquals("逐梦影棚 杭州市西湖区文三路 88 号", clip.lines()[3])
        blankButtons()[1].performClick()
        waitFor("确认派单")
        click("张摄影"); click("确认派单")
        waitToast("")   // the success text is hidden too
        // The status is polled on the server, because the toast can come before the change is
        // visible there.
        until { order(102).s("status") == "pending_shoot" }

        // Waits for the reload to redraw all four buttons, because clicks go by position and the
        // second button now does something else.
        until { blankButtons().size == 4 }
        blankButtons()[1].performClick()   // now the reassign button
        waitFor("订单将改由新选择的摄影师负责")
        click("陈光")
        // single fails unless the dialog has exactly one blank button.
        blankButtons(inDialog = true).single().performClick()
        waitToast("已重新分配摄影师")
        assertEquals("202", order(102).s("photographerId"))

        waitFor("逐梦影棚")   // the page reloads after the reassign
        click("逐梦影棚", substring = true)
        rule.waitForIdle()
        // The location preview opens with the saved coordinates, the same point the profile page
        // shows as 30.278700, 120.130500.
        assertEquals(Route.LocationPreview("逐梦影棚", 30.2787, 120.1305), nav.current)
    }

    @Test
    fun transferSendsTheOrderToAPartnerStoreWithThePickedPackage() {
        open(Route.BOrderDetail(101))
        waitFor("B202612010001")
        blankButtons()[2].performClick()   // copy chip, dispatch, transfer, release
        waitFor("请选择合作摄影店")
        pick("请选择合作摄影店", "光影时光摄影店")
        pick("选择目标店的套餐", "情侣旅拍")
        waitFor("半日版")   // the first item within the film count is chosen with the package
        click("确认互传")
        // Only the prefix is checked here, since the child order number is known only from the
        // server; the last assertion compares it in full.
        until { ShadowToast.getTextOfLatestToast()?.startsWith("已互传，新订单 B") == true }
        until { nav.current == Route.BOrderDetail(101) }   // the page closes
        // The transfer record for order 101 from the server list; single fails when there is none
        // or more than one.
        val t = (backend("/api/store-b/orders/transfers")["list"] as JsonArray).map { it as JsonObject }.single { it.s("orderId") == "101" }
        waitFor("逐梦摄影店光影时光摄影店")   // the record, reloaded: from and to store
        // take(16) keeps the first 16 characters of createdAt, and that text must appear exactly
        // once on the reloaded record.
        assertEquals(1, count(t.s("createdAt").take(16)))
        val o = order(101)
        // The order is flagged as transferred, with transferredToBId set to 2.
        assertEquals(listOf("1", "2"), listOf(o.s("mutualTransfer"), o.s("transferredToBId")))
        assertEquals(ShadowToast.getTextOfLatestToast(), "已互传，新订单 " + o.s("childOrderNo"))
    }

    @Test
    fun newOrderFromTheFormIsCreatedWithThePickedPackageDateAndTime() {
        open(Route.BHome)
        click("新建订单")
        waitFor("粘贴识别（选填）")
        // Field 0 is the paste box, so the form's own fields start at index 1.
        field(1).performTextInput("花间妆造")
        field(2).performTextInput("王五")
        field(3).performTextInput("139-1234-5678")   // digits only are kept
        pick("选择本店上架的套餐", "个人写真")
        // The date and time pickers are confirmed with their default values; only the package and
        // contact details are checked.
        click("选择日期"); click("确定"); rule.waitForIdle()
        click("选择时间"); click("确定"); rule.waitForIdle()
        click("创建订单")
        waitToast("订单已创建（个人写真）")
        rule.waitForIdle()
        // A created order returns the app to the dashboard.
        assertEquals(Route.BHome, nav.current)
        val made = (backend("/api/orders")["list"] as JsonArray).map { it as JsonObject }.single { it.s("customerName") == "王五" }
        // The phone is stored as digits only, and the first shoot location is the store's own 逐梦影棚
        // even though none was picked.
        assertEquals(listOf("13912345678", "花间妆造", "逐梦影棚"),
            listOf(made.s("customerPhone"), made.s("storeAName"), ((made["shootLocations"] as JsonArray)[0] as JsonObject).s("name")))
    }

    @Test
    fun newOrderFromPastedTextFillsTheFormLocallyThenByTheServersRecognition() {
        open(Route.BNewOrder)
        waitFor("粘贴识别（选填）")
        // The local parse of this text must fill the store name, phone, WeChat id, date
        // 2027-01-05, time 14:00 and the package with its B套餐 item.
        field(0).performTextInput("李小美 13812345678 2027年1月5日 14:00 微信：wxid_abc 店名：星光妆造店\n套餐：婚纱照精选 B套餐")
        click("一键识别")
        waitToast("已自动选择套餐：婚纱照精选（B套餐）")
        assertEquals(listOf(true, true, true), listOf("星光妆造店", "13812345678", "wxid_abc").map(::filled))
        assertEquals(listOf(1, 1, 1), listOf("2027-01-05", "14:00", "B套餐").map(::count))
        field(0).performTextClearance()
        // The second text has only a time, a name and a phone; 下午3点半 must become 15:30.
        field(0).performTextInput("下午3点半 顾客：韩梅梅 13700002222")
        click("AI 识别")
        waitToast("已识别：手机号、姓名；其余请手动填写")
        // what the server did not find keeps the typed or parsed value
        assertEquals(listOf(true, true, true), listOf("韩梅梅", "13700002222", "星光妆造店").map(::filled))
        assertEquals(1, count("15:30"))
        click("创建订单")
        waitToast("订单已创建（婚纱照精选）")
        val made = (backend("/api/orders")["list"] as JsonArray).map { it as JsonObject }.single { it.s("customerName") == "韩梅梅" }
        // shootTime joins the date kept from the first parse with the time from the second:
        // 2027-01-05 plus 15:30.
        assertEquals(listOf("星光妆造店", "2027-01-05 15:30", "B套餐"), listOf(made.s("storeAName"), made.s("shootTime"), made.s("packageItemName")))
    }

    @Test
    fun photographersAreRemovedAndOpened() {
        open(Route.BHome)
        click("摄影师合作")
        waitFor("陈光")
        // hasAnyAncestor ties each 移除 button to its row through the photographer's name on an
        // enclosing node.
        rule.onNode(hasText("移除") and hasAnyAncestor(hasText("赵晨"))).performClick()
        waitToast("已移除")
        waitGone("赵晨"); waitFor("陈光")   // the list reloads
        rule.onNode(hasText("移除") and hasAnyAncestor(hasText("陈光"))).performClick()
        // 陈光 stays, because the server refuses the removal while they have orders in progress.
        waitToast("该摄影师还有进行中的订单，不能移除")

        click("张摄影")
        waitFor("十年婚纱摄影经验")
        assertEquals(Route.BPhotographerDetail(201), nav.current)
    }

    @Test
    fun photographerIsAddedThroughTheDialog() {
        open(Route.BHome)
        click("摄影师合作")
        waitFor("陈光")
        // Everything from opening the dialog to its closing runs with the clock paused; frames
        // takes the place of waitFor here.
        handClock {
            click("＋ 添加合作摄影师")
            frames { shown("摄影师姓名") }
            setText(0, "周新")
            setText(1, "136-0000-0209")   // digits only are kept
            // Waits until the field shows the filtered digits before submitting.
            frames { filled("13600000209") }
            click("添加")
            frames { !shown("摄影师姓名") }
        }
        waitToast("已添加合作摄影师")
        waitFor("周新")   // the list reloads
        val added = (backend("/api/store-b/photographers")["list"] as JsonArray).map { it as JsonObject }.single { it.s("name") == "周新" }
        // The new photographer is stored with the digits-only phone and the status linked.
        assertEquals(listOf("13600000209", "linked"), listOf(added.s("phone"), added.s("status")))
    }

    @Test
    fun reviewIsRepliedThroughTheDialog() {
        open(Route.BHome)
        click("评价管理")
        waitFor("摄影师很耐心")
        assertEquals(1, count("回复"))   // only the unreplied review offers it
        handClock {
            click("回复")
            frames { shown("写下你的回复") }
            setText(0, "谢谢认可")
            frames { filled("谢谢认可") }
            click("发送")
            // The dialog's title disappearing shows that the dialog has closed.
            frames { !shown("回复评价") }
        }
        waitToast("已回复")
        waitFor("商家回复：谢谢认可")
        // The only 回复 button is gone; the reply line starts with 商家回复：, so the exact count does
        // not match it.
        assertEquals(0, count("回复"))
        val r = (backend("/api/store-b/reviews")["list"] as JsonArray).map { it as JsonObject }.single { it.s("id") == "801" }
        assertEquals("谢谢认可", r.s("reply"))
    }

    @Test
    fun rejectWithAReasonIsSentToIdZeroAndRefusedBecauseTheIdKeyIsHidden() {
        open(Route.BHome)
        click("摄影师入驻审批")
        waitFor("孙悦")
        handClock {
            blankButtons()[0].performClick()   // reject 孙悦: the dialog asks for a reason
            frames { blankButtons(inDialog = true).size == 3 }   // the empty field, cancel, confirm
            setText(0, "作品太少")
            frames { filled("作品太少") }
            // last is the confirm button, which comes after the field and cancel.
            blankButtons(inDialog = true).last().performClick()
            frames { blankButtons(inDialog = true).isEmpty() }
        }
        waitToast("申请不存在")             // …/photographer-applications/0/reject
        // The pending card's two blank buttons are still there.
        assertEquals(2, blankButtons().size)   // the list stays
        val apps = (backend("/api/store-b/photographer-applications")["list"] as JsonArray).map { it as JsonObject }
        // Nothing changed on the server: the first application is still pending and has no reason
        // stored.
        assertEquals(listOf("pending", ""), listOf(apps[0].s("status"), apps[0].s("rejectReason")))
    }

    @Test
    fun approvalsListTheApplicationsButApprovePostsToIdZeroBecauseTheIdKeyIsHidden() {
        open(Route.BHome)
        click("摄影师入驻审批")
        waitFor("孙悦")
        // two buttons on the pending card, none on the rejected one
        assertEquals(2, blankButtons().size)
        blankButtons()[1].performClick()   // approve 孙悦
        waitToast("申请不存在")             // …/photographer-applications/0/approve
        val apps = (backend("/api/store-b/photographer-applications")["list"] as JsonArray).map { it as JsonObject }
        // Both applications keep their statuses, the pending one included.
        assertEquals(listOf("pending", "rejected"), apps.map { it.s("status") })
    }

    @Test
    fun messagesAreReadOneByOneAllAtOnceDeletedAndOpenTheirOrder() {
        open(Route.BHome)
        rule.onNodeWithText("消息").performClick()
        waitFor("退款申请")
        click("退款申请")
        // Opening the notice navigates to its order, 103.
        until { nav.current == Route.BOrderDetail(103) }
        fun feed() = (backend("/api/store-b/notifications")["list"] as JsonArray).map { it as JsonObject }
        fun unread() = feed().filter { it.s("read") == "0" }.map { it.s("id") }
        // Only notice 911 remains unread, so opening a notice marks just that one as read.
        until { unread() == listOf("911") }

        rule.runOnUiThread { nav.pop() }
        waitFor("全部已读")
        click("全部已读")
        waitToast("已全部标记已读")
        assertEquals(emptyList<String>(), unread())

        // A long press offers deletion, and 确定 confirms it.
        rule.onNodeWithText("重拍申请", substring = true).performTouchInput { longClick() }
        click("确定")
        waitToast("已删除")
        waitGone("重拍申请")
        // Only 912 and 911 remain, in that order.
        assertEquals(listOf("912", "911"), feed().map { it.s("id") })
    }

    @Test
    fun storeProfileIsEditedWithAMapPickAndSavedWhereItIsLoaded() {
        open(Route.BMine)
        waitFor("逐梦摄影店（文三路店）")
        rule.onNode(isToggleable()).performClick()   // 新订单语音播报: on by default, now off
        rule.waitForIdle()
        // The switch's effect is read back through VoiceWatch for store mode, not from the UI.
        assertFalse(VoiceWatch.isEnabled(VoiceWatch.Mode.STORE_B))

        click("逐梦摄影店")
        waitFor("坐标：30.278700, 120.130500")
        assertEquals("", field(3).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)   // 客服微信: unset (null)
        // The quotes in the name must survive the save and reload, which the wait after saving
        // checks.
        setText(0, "逐梦\"文三\"店")
        field(1).performTextClearance()
        field(1).performTextInput("周梦梦")
        click("＋ 地图选点设置位置")
        rule.waitForIdle()
        rule.onNode(hasSetTextAction() and hasText("逐梦摄影店（文三路店）")).assertExists()   // opened at the saved point
        field(0).performTextClearance()
        field(0).performTextInput("雁塔")
        click("搜索")
        waitFor("大雁塔")
        click("大雁塔")
        click("确认选点")
        waitFor("📍 大雁塔")
        rule.onNode(hasSetTextAction() and hasText("周梦梦")).assertExists()   // the typed edit is kept
        // The map pick replaces the coordinates; lat is then stored as 34.21824, the same value
        // without the trailing zero.
        waitFor("坐标：34.218240, 108.964060")
        click("保存")
        waitToast("已保存")
        until { nav.current == Route.BMine && shown("📍 大雁塔") }   // back on Mine, reloaded
        waitFor("逐梦\"文三\"店")
        val p = backend("/api/store-b/my")["profile"] as JsonObject
        // intro was never edited and must survive the save; serviceWechat stays empty.
        assertEquals(listOf("周梦梦", "大雁塔", "34.21824", "专注婚纱、写真与亲子摄影", ""),
            listOf(p.s("contactName"), p.s("locationName"), p.s("lat"), p.s("intro"), p.s("serviceWechat")))
    }

    @Test
    fun storeEditLeavesWhenItsProfileCannotBeLoaded() {
        open(Route.BMine)
        waitFor("逐梦摄影店（文三路店）")
        // The port is kept so that the finally block restarts the server where the app expects it,
        // for the tests that follow.
        val port = TestBackend.server.port
        TestBackend.server.stop()
        try {
            click("逐梦摄影店")
            waitToast("网络不稳定，请检查网络后重试")
            // When the load fails, the edit page closes and the app is back on Mine.
            until { nav.current == Route.BMine }
        } finally { TestBackend.server.start(port) }
    }

    @Test
    fun staffRolesSeeOnlyTheirEntriesAndDeniedPagesShowTheNoAccessPage() {
        // The CS role sees 退款审批 but not the photographer or review entries.
        open(Route.BHome, TestBackend.CS)
        waitFor("退款审批")
        assertEquals(listOf(false, false), listOf("摄影师合作", "评价管理").map(::shown))
        // Pushing a denied route directly shows the no-access page instead of that page.
        rule.runOnUiThread { nav.push(Route.BPhotographers) }
        waitFor("当前账号角色无权访问该页面")
        // 返回 pops back to the dashboard.
        click("返回")
        waitFor("退款审批")
        assertEquals(Route.BHome, nav.current)

        // open signs in again, as RETOUCHER, and resets the stack.
        open(Route.BHome, TestBackend.RETOUCHER)
        waitFor("修图师账号请在修图任务中处理订单。")
        rule.runOnUiThread { nav.push(Route.BOrderDetail(101)) }
        waitFor("当前账号角色无权访问该页面")
    }
}
