package com.pritarel.app.ui.mappicker

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.amap.api.services.core.AMapException
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult

class AddressGeocodeListener internal constructor(
    private val mainHandler: Handler,
    private val address: MutableState<String>,
) : GeocodeSearch.OnGeocodeSearchListener {
    override fun onGeocodeSearched(result: GeocodeResult?, rcode: Int) {}
    override fun onRegeocodeSearched(result: RegeocodeResult?, rcode: Int) {
        // Non-success codes and missing addresses both fall back to the hint text.
        val formatted = if (rcode == AMapException.CODE_AMAP_SUCCESS) result?.regeocodeAddress?.formatAddress else null
        // Posted so the state write runs on mainHandler's thread.
        mainHandler.post { address.value = formatted ?: "（未解析到地址，可直接填地点名称）" }
    }
}
