/*
 * Runs the voice alert end to end. The test takes the service start that MainActivity requested
 * and starts VoiceForegroundService from it. When an order appears on TestBackend's server, it
 * watches three outputs: MediaPlayer instances given the new-order sound, posted notifications
 * titled 收到新的订单, and ids emitted on AppEvents.orderEvents. The sound's media info is registered
 * with ShadowMediaPlayer first, so a player can prepare it. Events are collected on a
 * Default-dispatcher scope, which is cancelled after each test together with the service.
 */
package com.pritarel.app.voice

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The voice alert as the store app runs it: MainActivity starts VoiceForegroundService in store mode, the
 * watch polls the notifications every 12 s, and a new order on the server stand-in is announced.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceAlertTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The data source the watch is expected to play, built from the app's base URL.
     */
    private val voice = DataSource.toDataSource(AppConfig.BASE_URL + "/voice/new-order-c.wav")
    /**
     * Thread-safe lists, because players are created and order events collected away from the test
     * thread.
     */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
    private val orderEvents = CopyOnWriteArrayList<Long>()
    private val events = CoroutineScope(Dispatchers.Default)
    private lateinit var service: ServiceController<VoiceForegroundService>

    @Before
    fun startTheServiceMainActivityAskedFor() {
        // A duration of 1 500 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(voice, ShadowMediaPlayer.MediaInfo(1_500, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        events.launch { AppEvents.orderEvents.collect { orderEvents += it } }
        // The intent MainActivity sent when it launched; Robolectric does not run services by
        // itself, so the test calls create and onStartCommand.
        val intent = shadowOf(rule.activity.application).nextStartedService
        assertEquals(VoiceForegroundService::class.java.name, intent.component?.className)
        service = Robolectric.buildService(VoiceForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        service.destroy()
        events.cancel()
    }

    /**
     * True once any created player has been given the new-order sound.
     */
    private val played get() = players.any { it.dataSource == voice }

    /**
     * Reads every notification posted through the shadow NotificationManager and keeps those
     * titled as order alerts.
     */
    private fun orderAlerts() =
        shadowOf(rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == "收到新的订单" }

    /**
     * Signs in; the watch restarts for the new login and its first poll (the baseline, which announces nothing)
     * stores the unread count, here at least the unread review notice.
     */
    private fun signInAndWaitForTheBaseline() {
        TestBackend.server.addNotification("new_review", "收到新评价", "顾客给订单打了 5 星")
        TestBackend.signIn()
        // An unread count above zero shows the baseline poll has run, since the review notice
        // added just before makes it at least 1.
        rule.waitUntil(timeoutMillis = 10_000) { ServiceLocator.session.state.value.unread > 0 }
    }

    @Test
    fun aNewOrderIsAnnouncedNotifiedAndRefreshesTheOrdersList() {
        // logged out the watch sends nothing (a request without a token would get a 401 and log out again)
        val loggedOut = ServiceLocator.session.state.value
        // An unchanged session generation after one second means nothing reset the session while
        // logged out.
        Thread.sleep(1_000)
        assertEquals(loggedOut.generation, ServiceLocator.session.state.value.generation)

        signInAndWaitForTheBaseline()
        rule.runOnUiThread { ServiceLocator.navigator.replaceRoot(Route.BOrders) }
        // The orders list has loaded once a row containing 顾客： shows.
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText("顾客：", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(played)
        assertTrue(orderAlerts().isEmpty())

        val orderId = TestBackend.server.addOrder(customerName = "语音提醒顾客")
        // 16 s is longer than the 12 s poll interval, so at least one poll after the addition
        // falls inside the wait.
        rule.waitUntil(timeoutMillis = 16_000) { orderEvents.isNotEmpty() }
        assertTrue(played)
        assertEquals(1, orderAlerts().size)
        assertTrue(orderAlerts()[0].extras.getString(Notification.EXTRA_TEXT)!!.contains("语音提醒顾客"))
        // Exactly one event, carrying the new order's id.
        assertEquals(listOf(orderId), orderEvents)
        // the list refreshed: the new order is in it (above the rows in view, which keep their place)
        val newOrder = hasText("语音提醒顾客", substring = true)
        rule.waitUntil(timeoutMillis = 10_000) {
            val lists = rule.onAllNodes(hasScrollToIndexAction())
            // Tries every scrollable list; performScrollToNode fails on a list without the row, so
            // runCatching keeps the search going until one list has it.
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(newOrder) }.isSuccess }
        }
    }

    @Test
    fun withTheSwitchOffANewOrderIsNotifiedWithoutSound() {
        // Set before sign-in, so the watch starts with sound off.
        VoiceWatch.setEnabled(false, VoiceWatch.Mode.STORE_B)
        signInAndWaitForTheBaseline()
        val orderId = TestBackend.server.addOrder(customerName = "静音顾客")
        rule.waitUntil(timeoutMillis = 16_000) { orderEvents.isNotEmpty() }
        assertEquals(listOf(orderId), orderEvents)
        assertEquals(1, orderAlerts().size)
        // The order is still notified and its event sent, but no player gets the sound.
        assertFalse(played)
    }
}
