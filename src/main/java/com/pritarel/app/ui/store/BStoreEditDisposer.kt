package com.pritarel.app.ui.store

import androidx.compose.runtime.DisposableEffectResult
import com.pritarel.app.ui.mappicker.MapPickHub

/**
 * Clears MapPickHub.onResult on dispose so no stale callback outlives the screen.
 */
internal class BStoreEditDisposer : DisposableEffectResult {
    override fun dispose() {
        MapPickHub.onResult = null
    }
}
