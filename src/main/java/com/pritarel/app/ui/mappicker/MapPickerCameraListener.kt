package com.pritarel.app.ui.mappicker

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.geocoder.GeocodeSearch

/**
 * User pans trigger reverse geocoding and nearest-POI snapping; only the finish callback acts,
 * mid-move updates are ignored.
 */
class MapPickerCameraListener internal constructor(
    private val suppressCamera: MutableState<Boolean>,
    private val picked: MutableState<LatLng?>,
    private val geocoder: MutableState<GeocodeSearch?>,
    private val address: MutableState<String>,
    private val snapEnabled: MutableState<Boolean>,
    private val context: Context,
    private val mainHandler: Handler,
    private val preSnap: MutableState<LatLng?>,
    private val aMap: MutableState<AMap?>,
    private val name: MutableState<String?>,
    private val tip: MutableState<String>,
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(position: CameraPosition?) {}
    override fun onCameraChangeFinish(pos: CameraPosition?) {
        // A finish without a target is dropped.
        val target = pos?.target ?: return
        // 程序触发的镜头移动：只记录位置，不再逆地理编码和吸附
        if (suppressCamera.value) {
            // One-shot flag: reset here so only the next finished move is skipped, not later user
            // pans.
            suppressCamera.value = false
            picked.value = target
            return
        }
        picked.value = target
        reverseGeocode(geocoder, address, target.latitude, target.longitude)
        snapToNearestPoi(snapEnabled, context, mainHandler, preSnap, suppressCamera, picked, aMap, name, address, tip, target.latitude, target.longitude)
    }
}
