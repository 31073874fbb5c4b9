/*
 * Entry activity: it draws edge to edge, starts the voice foreground service in store B mode, then
 * shows AppRoot inside PritarelTheme through Compose.
 */
package com.pritarel.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.pritarel.app.ui.store.AppRoot
import com.pritarel.app.ui.theme.PritarelTheme
import com.pritarel.app.voice.VoiceForegroundService
import com.pritarel.app.voice.VoiceWatch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the window is already set to draw behind the system bars
        // when the Compose content first appears.
        enableEdgeToEdge()
        // Voice alerts: starts the voice watch service in store (B) mode.
        VoiceForegroundService.start(this, VoiceWatch.Mode.STORE_B)
        setContent { PritarelTheme { AppRoot() } }
    }
}
