/*
 * Drives AppNavigator through push, pop, switchTab, replace and replaceRoot and compares the
 * resulting stack of routes. The routes helper maps each entry to its route, so route equality
 * decides what the list assertions see. The uid check also proves that every push creates a new
 * entry, even when the same route appears twice.
 */
package com.pritarel.app.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppNavigatorTest {

    /**
     * Reads the stack's current value on each call, so it reflects the last operation.
     */
    private fun AppNavigator.routes() = stack.value.map { it.route }

    @Test
    fun pushSkipsOnlyTheSameTopAndPopStopsAtTheRoot() {
        val nav = AppNavigator(Route.BHome)
        assertFalse(nav.canGoBack)
        assertFalse(nav.pop())
        nav.push(Route.BOrderDetail(7))
        nav.push(Route.BOrderDetail(7))          // equal by value: not pushed twice
        assertEquals(listOf(Route.BHome, Route.BOrderDetail(7)), nav.routes())
        nav.push(Route.BOrderDetail(8))
        nav.push(Route.BOrderDetail(7))          // A, B, A is allowed
        assertEquals(4, nav.routes().size)
        // Four distinct uids for four entries, although two of them carry the equal route
        // BOrderDetail(7).
        assertEquals(4, nav.stack.value.map { it.uid }.distinct().size)
        assertTrue(nav.pop())
        assertEquals(Route.BOrderDetail(8), nav.current)
        assertTrue(nav.canGoBack)
    }

    @Test
    fun switchTabAndReplaceRootDropTheHistory() {
        val nav = AppNavigator(Route.BHome)
        nav.push(Route.Settings)
        nav.switchTab(Route.BOrders)
        assertEquals(listOf<Route>(Route.BOrders), nav.routes())
        // The whole entry is captured, uid included, so the equality below shows that no new entry
        // was made.
        val entry = nav.currentEntry
        nav.switchTab(Route.BOrders)             // the tab already shown: the entry stays
        assertEquals(entry, nav.currentEntry)
        nav.push(Route.BOrderDetail(1))
        nav.replace(Route.BOrderTransfer(1))
        assertEquals(listOf(Route.BOrders, Route.BOrderTransfer(1)), nav.routes())
        nav.replaceRoot(Route.Login)
        assertEquals(listOf<Route>(Route.Login), nav.routes())
        assertFalse(nav.canGoBack)
    }
}
