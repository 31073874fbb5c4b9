package com.pritarel.testing

import com.pritarel.app.core.LastGood
import com.pritarel.app.core.ServiceLocator
import org.junit.rules.ExternalResource

/** Before each test: the server stand-in runs with its seed data. After: process singletons start afresh. */
class AppRule : ExternalResource() {
    override fun before() {
        TestBackend.server.reset()
    }

    override fun after() {
        // the next test's StoreApp.onCreate initialises ServiceLocator again
        ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        LastGood.clear()
    }
}
