package com.pritarel.app.ui.mappicker

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.MapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapViewRef: MutableState<MapView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Observer removed first so no lifecycle event reaches the map after it is destroyed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // onPause runs before onDestroy.
        mapViewRef.value?.onPause()
        mapViewRef.value?.onDestroy()
    }
}
