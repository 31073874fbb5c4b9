package com.pritarel.store

import android.app.Application
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.SessionStore
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.UiBrand
import com.pritarel.app.util.AppCoil
import com.pritarel.app.util.CrashGuard
import com.pritarel.app.voice.VoiceWatch

class StoreApp : Application() {
    /**
     * Runs once per process, before any activity is created, so the brand, crash guard, image
     * loader and ServiceLocator are all set up before MainActivity starts the voice service.
     */
    override fun onCreate() {
        super.onCreate()
        // Brand: the Warm palette.
        Pal.uiBrand = UiBrand.Warm
        // Crash diagnostics, installed before the other components.
        CrashGuard.install(this)
        // The shared Coil image loader.
        AppCoil.install(this)
        // Role B; start route: the B home when logged in, else the login page.
        ServiceLocator.init(
            context = this,
            expectedRole = "B",
            startRoute = { s: SessionStore.State -> if (s.isLoggedIn) Route.BHome else Route.Login }
        )
        // Sets up the new-order voice watch (its foreground service is started in MainActivity).
        VoiceWatch.init(this)
    }
}
