/*
 * Tests the session's rules, driven through ServiceLocator. When the API answers 401, the stored
 * login is cleared, AppEvents emits on unauthorized and toasts, and the navigator goes to
 * Route.Login. A stored login survives a simulated restart only when its role matches this app.
 * Only a login or logout advances the session's generation, so a 401 from a previous login's
 * request is ignored. Every class starts with AppRule, and the UI test adds a compose rule that
 * launches MainActivity after it.
 */
package com.pritarel.app.core

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.ui.nav.Route
import com.pritarel.store.MainActivity
import com.pritarel.testing.AppRule
import com.pritarel.testing.TestBackend
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The job: a 401 on any page returns to the login page. */
@RunWith(RobolectricTestRunner::class)
class UnauthorizedJobTest {
    /**
     * order = 0 makes AppRule the outer rule, so its setup runs before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun a401OnAPageReturnsToLogin() {
        // The role "B" login is stored without signing in to the server, so the requests made by
        // the BHome page with this token are expected to come back 401.
        ServiceLocator.session.saveLogin("token-revoked-elsewhere", "B")
        rule.runOnUiThread { ServiceLocator.navigator.replaceRoot(Route.BHome) }
        // The wait needs both the route and a node with the agreement text. The route alone would
        // not show that the login page has actually been composed.
        rule.waitUntil(timeoutMillis = 10_000) {
            ServiceLocator.navigator.current == Route.Login &&
                rule.onAllNodesWithText("《用户协议》").fetchSemanticsNodes().isNotEmpty()
        }
        // Navigation alone is not enough: the stored login must also be gone.
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
    }
}

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @get:Rule(order = 0) val app = AppRule()

    private val session get() = ServiceLocator.session

    /** The next start of the program: StoreApp.onCreate runs again and ServiceLocator reads the stored login. */
    private fun restart() {
        // The static "initialized" flag is reset through reflection so that the next onCreate runs
        // ServiceLocator's setup again instead of skipping it.
        ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // The application's onCreate is called again on the same process, which reads the login
        // that is still stored.
        ApplicationProvider.getApplicationContext<Application>().onCreate()
    }

    @Test
    fun a401ClearsTheLoginAndEmitsUnauthorizedWithItsMessage() = runBlocking {
        session.saveLogin("bad-token", "B")
        // UNDISPATCHED runs both collectors up to their first suspension right away, so they are
        // subscribed before me() below can emit anything.
        val unauthorized = async(start = CoroutineStart.UNDISPATCHED) { AppEvents.unauthorized.first() }
        val toast = async(start = CoroutineStart.UNDISPATCHED) { AppEvents.toasts.first() }
        // runCatching keeps the thrown exception as a value instead of failing the test, so its
        // type and status can be checked.
        val e = runCatching { ServiceLocator.commonApi.me() }.exceptionOrNull()
        assertTrue("$e", e is ApiException && e.httpStatus == 401)
        assertFalse(session.state.value.isLoggedIn)
        assertEquals("", session.state.value.token)
        // The 2 s timeout makes a missing emission fail the test instead of hanging it.
        withTimeout(2_000) {
            unauthorized.await()
            // The toast carries the same text as the ApiException's message.
            assertEquals(e!!.message, toast.await())
        }
    }

    @Test
    fun aStoredLoginIsRestoredAtStartAndAnotherRolesLoginIsDropped() {
        TestBackend.signIn()
        val token = session.state.value.token
        // With a role "B" login, the restart keeps the same token and opens BHome directly.
        restart()
        assertEquals(token, session.state.value.token)
        assertEquals(Route.BHome, ServiceLocator.navigator.current)

        // A login stored under role "C" is not accepted by this app at start: the restart drops it
        // and lands on Login.
        session.saveLogin("token-of-the-photographer-app", "C")
        restart()
        assertFalse(session.state.value.isLoggedIn)
        assertEquals(Route.Login, ServiceLocator.navigator.current)
    }

    @Test
    fun onlyALoginOrLogoutStartsANewGeneration() {
        TestBackend.signIn()
        val before = session.state.value
        // applyMe and setUnread change the state, but withCurrent(before) still runs its block and
        // returns 1, so the old snapshot still counts as current.
        session.applyMe(null, null, false, buildJsonObject { put("role", "cs") })
        session.setUnread(3)
        assertEquals("cs", session.state.value.staffRole)
        assertEquals(1, session.withCurrent(before) { 1 })

        // saving the same token again still counts as a new login: the generation rises and the
        // staff role from applyMe is cleared.
        session.saveLogin(before.token, "B")
        assertTrue(session.state.value.generation > before.generation)
        assertEquals("", session.state.value.staffRole)
        // a 401 from the previous login's request does not log out the new one
        session.unauthorized(before, "请重新登录")
        // before belongs to an older generation, so unauthorized(before, …) leaves the newer login
        // in place.
        assertTrue(session.state.value.isLoggedIn)
    }
}
