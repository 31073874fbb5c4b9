/*
 * Shows one fixed point on an AMap map with its name, a reverse-geocoded address and its
 * coordinates, plus buttons that hand the point to external map apps. The address lookup starts
 * once in a LaunchedEffect and writes into addressState, which the address Text reads, so that
 * text recomposes when the result arrives. The MapView is built in the AndroidView factory and
 * kept in mapViewHolder. This lets the lifecycle observer forward resume and pause to it and
 * destroy it when the screen leaves composition. The system back key and the top back text both
 * call the same navigator pop.
 */
package com.pritarel.app.ui.location

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.openNavigation
import com.pritarel.app.util.openNavigationByKeyword

/**
 * 位置预览页：
 *   - 地图：地图瓦片 + 标记，隐藏缩放按钮
 *   - 地图下方：地点名（大字）+ 详细地址（中字灰）+ 坐标（小字灰）
 *   - 底部"开始导航"按钮，以及按名称搜索的辅助入口
 *   - 顶部"← 返回"按钮退出本页
 */
@Composable
fun LocationPreviewScreen(name: String, lat: Double, lng: Double) {
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the geocoder callback posts through one main-looper handler across
    // recompositions.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Starts as the placeholder and is replaced either by the formatted address or by the
    // not-found text.
    val addressState = remember { mutableStateOf("地址解析中...") }
    // Null until the AndroidView factory runs, so the observer and onDispose use safe calls and
    // ignore any event that arrives before the map exists.
    val mapViewHolder = remember { mutableStateOf<MapView?>(null) }

    // 系统返回键只退出本页
    BackHandler { nav.pop() }

    // Keyed on Unit, so the lookup runs once per entry into composition, not on recomposition. A
    // later change of lat or lng starts no new lookup.
    LaunchedEffect(Unit) {
        try {
            val search = GeocodeSearch(ctx)
            search.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
                    // Only CODE_AMAP_SUCCESS with a non-null regeocodeAddress yields text. Any other code
                    // or a null result gives null and then the not-found message.
                    val formatted = if (code == AMapException.CODE_AMAP_SUCCESS && result?.regeocodeAddress != null) {
                        result.regeocodeAddress.formatAddress
                    } else null
                    // The state write is posted to the main looper, so it lands on the main thread
                    // whatever thread delivers the callback.
                    mainHandler.post { addressState.value = formatted ?: "（未解析到详细地址）" }
                }
                override fun onGeocodeSearched(r: GeocodeResult?, c: Int) {}
            })
            // The query uses a 200f radius around the point, with coordinates in the
            // GeocodeSearch.AMAP type. The result comes back asynchronously through the listener
            // above.
            search.getFromLocationAsyn(RegeocodeQuery(LatLonPoint(lat, lng), 200f, GeocodeSearch.AMAP))
        } catch (e: Throwable) {
            // If construction or the query throws, the listener never fires, so the state is set
            // here so the placeholder does not stay on screen.
            addressState.value = "（未解析到详细地址）"
        }
    }

    Column(Modifier.fillMaxSize().background(Pal.white).statusBarsPadding()) {
        // 顶部返回条
        Row(
            Modifier
                .fillMaxWidth()
                .background(Pal.white)
                .padding(horizontal = rpx(24), vertical = rpx(20)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "← 返回",
                color = Pal.ink65,
                fontSize = rpxText(26),
                modifier = Modifier
                    .clickable { nav.pop() }
                    .padding(end = rpx(20), top = rpx(8), bottom = rpx(8)),
            )
            Text("拍摄地点位置", color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
        }
        Hairline()

        // 地图区 — 占剩余空间
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { c ->
                try {
                    // The privacy flags for both the map and search SDKs are set before the
                    // MapView is created. Any throw is swallowed so the map is still built.
                    MapsInitializer.updatePrivacyShow(c, true, true)
                    MapsInitializer.updatePrivacyAgree(c, true)
                    ServiceSettings.updatePrivacyShow(c, true, true)
                    ServiceSettings.updatePrivacyAgree(c, true)
                } catch (_: Throwable) {}
                MapView(c).also { mv ->
                    mapViewHolder.value = mv
                    // An empty Bundle is passed because no saved state is kept. onResume follows
                    // at once so the map renders without waiting for a lifecycle event. Later
                    // resume and pause come from the observer below.
                    mv.onCreate(Bundle())
                    mv.onResume()
                    val map = mv.map
                    try { map.mapType = com.amap.api.maps.AMap.MAP_TYPE_NORMAL } catch (_: Throwable) {}
                    // 隐藏缩放按钮
                    map.uiSettings.isZoomControlsEnabled = false
                    // The camera is centred on the point at zoom 17f only here, since update is
                    // empty. The map therefore never moves if lat or lng change.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 17f))
                    // The snippet takes addressState's value at factory time and is not refreshed
                    // when the geocoder result arrives later.
                    map.addMarker(MarkerOptions()
                        .position(LatLng(lat, lng))
                        .title(name)
                        .snippet(addressState.value))
                    // 点击地图无操作 — 不注册 setOnMapClickListener
                }
            },
            update = {},
        )

        // —— 下半区：地点名 + 地址 + 导航按钮 ——
        Column(Modifier.fillMaxWidth().background(Pal.white).navigationBarsPadding()) {
            Hairline()
            Column(Modifier.padding(horizontal = rpx(28), vertical = rpx(20))) {
                // A blank or whitespace-only name falls back to the generic label, e.g. "  " shows
                // 拍摄地点.
                Text(
                    name.ifBlank { "拍摄地点" },
                    color = Pal.ink,
                    fontSize = rpxText(30),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(rpx(8)))
                // Reads addressState, so this text recomposes from the placeholder to the resolved
                // address or the not-found text.
                Text(
                    addressState.value,
                    color = Pal.ink65,
                    fontSize = rpxText(24),
                    lineHeight = rpxText(36f),
                )
                Spacer(Modifier.height(rpx(8)))
                // Prints six decimals per axis, e.g. lat 31.2 prints as 31.200000.
                Text("坐标：" + "%.6f".format(lat) + ", " + "%.6f".format(lng),
                    color = Pal.ink45, fontSize = rpxText(22))
            }
            // 导航按钮：调起手机上的地图应用导航
            PrimaryButton("开始导航", Modifier.padding(horizontal = rpx(28))) {
                // Passes the exact coordinates. The keyword entry below passes only the name, for
                // cases where the coordinates are off.
                openNavigation(ctx, name, lat, lng)
            }
            // 辅助入口：按名称搜索
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rpx(28), vertical = rpx(12)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("位置不准？试试按名称搜索", color = Pal.teal, fontSize = rpxText(24),
                    modifier = Modifier.clickable { openNavigationByKeyword(ctx, name) })
            }
            Text("将唤起手机上的高德/百度/腾讯地图进行实时导航",
                color = Pal.ink45, fontSize = rpxText(22),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = rpx(28), end = rpx(28), top = rpx(4), bottom = rpx(20)))
        }
    }

    // 地图生命周期跟随页面生命周期
    DisposableEffect(lifecycleOwner) {
        // Only resume and pause are forwarded. Creation happens in the factory and destruction in
        // onDispose.
        val observer = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_RESUME -> mapViewHolder.value?.onResume()
                Lifecycle.Event.ON_PAUSE -> mapViewHolder.value?.onPause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed first so no late event reaches a destroyed map. Pause comes
        // before destroy to keep the normal lifecycle order.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapViewHolder.value?.onPause()
            mapViewHolder.value?.onDestroy()
        }
    }
}
