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
        // Marque : palette Warm.
        Pal.uiBrand = UiBrand.Warm
        // Diagnostic des crashs, installé avant les autres composants.
        CrashGuard.install(this)
        // Chargeur d'images Coil partagé.
        AppCoil.install(this)
        // Rôle B ; route de départ : accueil B si connecté, sinon écran de connexion.
        ServiceLocator.init(
            context = this,
            expectedRole = "B",
            startRoute = { s: SessionStore.State -> if (s.isLoggedIn) Route.BHome else Route.Login }
        )
        // Initialise la surveillance des appels (le service de présence est démarré dans
        // MainActivity).
        VoiceWatch.init(this)
    }
}
