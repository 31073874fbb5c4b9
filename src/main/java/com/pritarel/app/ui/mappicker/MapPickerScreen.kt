/*
 * A full-screen location picker built on an AMap MapView. The user searches by keyword, taps a
 * result or the map, or pans so the point under the fixed centre pin becomes the pick, then
 * confirms to hand a LocationPick to MapPickHub and pop the page. All screen state lives in
 * remembered Compose state inside MapPickerScreen. The map's camera-finish listener drives the
 * flow: it records the centre as picked, reverse-geocodes it through a shared GeocodeSearch whose
 * AddressGeocodeListener writes the address, and runs a nearby-POI snap. Programmatic camera moves
 * set suppressSnap first, so the next camera-finish event is swallowed instead of overwriting the
 * chosen point and address.
 */
package com.pritarel.app.ui.mappicker

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import org.json.JSONObject

/**
 * 地图选点 —— 高德地图 + POI 搜索。
 *
 *  - 屏幕正中心固定水滴 pin，相机停下后逆解中心点地址。
 *  - 吸附模式（默认开）：自动对准附近 40 米内最近的地点；点击提示行可切换为自由选点。
 *  - 确认后把坐标、名称、地址交回 MapPickHub 并返回上一页。
 */
private const val CHINA_CENTER_LAT = 34.3    // 中国中心
private const val CHINA_CENTER_LNG = 108.9

@Composable
fun MapPickerScreen(initialJson: String?) {
    val navigator = ServiceLocator.navigator
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Main-looper handler that the SDK callbacks post through, so search, snap and geocode results
    // are written to Compose state on the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }

    // 搜索关键词
    var query by remember { mutableStateOf("") }
    // 地址（点选后自动填充）
    val addressState = remember { mutableStateOf("") }
    // addressState is kept as a MutableState object as well as this delegate.
    // AddressGeocodeListener can then be handed the same state that address reads and writes.
    var address by addressState
    var name by remember { mutableStateOf("") }   // 地点名称（可修正）
    var hintText by remember { mutableStateOf("") } // 底部提示文案
    // Null until a point is chosen. The confirm button refuses to finish while it is null, and the
    // snap callback compares against it to drop stale results.
    var picked by remember { mutableStateOf<LatLng?>(null) }     // 当前选中坐标
    /** 搜索结果列表 */
    val pois = remember { mutableStateListOf<PoiItem>() }
    // 程序触发的相机移动置位，跳过下一次相机停止回调
    var suppressSnap by remember { mutableStateOf(false) }
    var snapEnabled by remember { mutableStateOf(true) }  // 吸附最近地点（默认开）
    // Only the first snap after a user-driven pick records it, and a user camera move resets it to
    // null. Repeated snaps therefore still restore the user's own point.
    var preSnap by remember { mutableStateOf<LatLng?>(null) }  // 吸附前的原始坐标，切回自由选点时还原

    // 地图与逆地理实例
    var amap by remember { mutableStateOf<AMap?>(null) }
    var mapView by remember { mutableStateOf<MapView?>(null) }
    var geoSearch by remember { mutableStateOf<GeocodeSearch?>(null) }

    // 交回结果并关闭本页
    fun finishWith(pick: LocationPick?) {
        // The result goes to MapPickHub before the page is popped; a null pick is what the back
        // handler sends.
        MapPickHub.submit(pick)
        navigator.pop()
    }

    // 返回即不带结果退出
    BackHandler { finishWith(null) }

    // 初始相机位置；带入初始坐标时 hasInit 为 true
    var initLat by remember { mutableStateOf(CHINA_CENTER_LAT) }
    var initLng by remember { mutableStateOf(CHINA_CENTER_LNG) }
    var hasInit by remember { mutableStateOf(false) }

    // Prefills name, address and picked from the caller's JSON, so confirming without touching the
    // map returns the initial point.
    LaunchedEffectInit(initialJson) { lat, lng, n, a ->
        initLat = lat
        initLng = lng
        hasInit = true
        name = n
        address = a
        picked = LatLng(lat, lng)
        // The flag is set before moving, so the resulting camera-finish event neither geocodes
        // over the supplied address nor snaps away. If amap is still null, the map factory reads
        // hasInit and initLat/initLng instead and starts on the same point.
        amap?.let { suppressSnap = true; it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 16f)) }
    }

    // 选中某个点：对准并按需填入名称与地址
    fun applyPoint(lat: Double, lng: Double, title: String?, addr: String?) {
        // Set before moveCamera: the camera-finish callback consumes the flag and returns, so the
        // title and address passed in are not overwritten by reverse geocoding or snapping.
        suppressSnap = true
        picked = LatLng(lat, lng)
        amap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 16f))
        // A null or empty title or address keeps the previous value rather than blanking it.
        if (!title.isNullOrEmpty()) name = title
        if (!addr.isNullOrEmpty()) address = addr
    }

    // 吸附：查找附近最近的一个地点，40 米内则对准它
    fun snapToNearestPoi(lat: Double, lng: Double) {
        // With snapping off, the pick stays exactly where the camera stopped.
        if (!snapEnabled) return
        try {
            val poiQuery = PoiSearch.Query("", "")
            // Page size 1 with a 60 m circular bound asks for a single nearby POI. The 40 m check
            // below is stricter, so a POI found 52 m away is still ignored.
            poiQuery.pageSize = 1
            val search = PoiSearch(ctx, poiQuery)
            search.setBound(PoiSearch.SearchBound(LatLonPoint(lat, lng), 60))
            search.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                    // Only CODE_AMAP_SUCCESS counts as success. Any other code, an empty list or a
                    // POI without coordinates leaves the current point unchanged.
                    val poi = (if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null) result.pois?.firstOrNull() else null) ?: return
                    val point = poi.latLonPoint ?: return
                    // calculateLineDistance returns metres; anything farther than 40 leaves the
                    // user's point unsnapped.
                    if (AMapUtils.calculateLineDistance(LatLng(lat, lng), LatLng(point.latitude, point.longitude)) > 40f) return
                    handler.post {
                        // A result for a point the user has since moved away from is dropped.
                        if (picked?.latitude != lat || picked?.longitude != lng) return@post
                        // An exact double comparison works here because picked was set from these
                        // very lat/lng values by the camera-finish callback or toggleSnap.
                        if (preSnap == null) preSnap = LatLng(lat, lng)
                        // The flag stops the camera move onto the POI from triggering another
                        // reverse geocode and snap from the new centre.
                        suppressSnap = true
                        picked = LatLng(point.latitude, point.longitude)
                        amap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(point.latitude, point.longitude)))
                        val title = poi.title
                        if (!title.isNullOrBlank()) name = title
                        // The address is built from the non-empty values among provinceName,
                        // cityName, adName and snippet, joined with no separator. For example,
                        // "A", null, "B", "C" gives "ABC".
                        address = listOf(poi.provinceName, poi.cityName, poi.adName, poi.snippet)
                            .filter { !it.isNullOrEmpty() }.joinToString("")
                        // A non-empty hintText replaces the coordinate line in the bottom panel,
                        // so this message stays there until another hint is set.
                        hintText = "已吸附到「${poi.title}」 · 点此改为自由选点"
                    }
                }
                override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
            })
            search.searchPOIAsyn()
        } catch (_: Throwable) {}
    }

    // Called when the coordinate or hint line in the bottom panel is tapped.
    fun toggleSnap() {
        snapEnabled = !snapEnabled
        if (!snapEnabled) {
            // 关闭吸附：还原到吸附前的坐标
            preSnap?.let {
                suppressSnap = true
                picked = it
                amap?.moveCamera(CameraUpdateFactory.newLatLng(it))
            }
            hintText = "自由选点模式 · 点此恢复吸附"
            return
        }
        hintText = "已开启吸附 · 自动对准最近地点"
        // snapEnabled is already true at this point, so the current pick is re-snapped at once
        // rather than on the next camera stop.
        picked?.let { snapToNearestPoi(it.latitude, it.longitude) }
    }

    // 关键词搜索，结果在回调中切回主线程填充
    fun doSearch(q: String, setHint: (String) -> Unit) {
        // Input is trimmed first, so a whitespace-only query counts as empty and sends no request.
        val kw = q.trim()
        if (kw.isEmpty()) { setHint("请输入要搜索的地点"); return }
        // Clears any earlier hint before the request; the callback sets the outcome message.
        setHint("")
        try {
            val query = PoiSearch.Query(kw, "")
            // Only the first page of up to 10 results is requested, and there is no paging.
            query.pageSize = 10
            query.pageNum = 1
            val search = PoiSearch(ctx, query)
            search.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                    // Any code other than CODE_AMAP_SUCCESS yields an empty list, so the old results
                    // are cleared rather than kept.
                    val list = if (rCode == AMapException.CODE_AMAP_SUCCESS) result?.pois ?: emptyList() else emptyList()
                    handler.post {
                        // Old results are replaced on every response, never merged.
                        pois.clear(); pois.addAll(list)
                        // Each listed non-success code maps to its own message. Any other code
                        // shows a generic message that includes the code number.
                        setHint(when {
                            rCode == AMapException.CODE_AMAP_SUCCESS -> if (list.isEmpty()) "未找到该地点，换个关键词试试" else ""
                            rCode == 1802 || rCode == 1806 -> "网络异常，搜索服务暂不可用"
                            rCode == 1807 -> "今日高德搜索配额已用尽，请明日再试"
                            rCode == 1907 -> "高德Key鉴权失败：请核对控制台 Android Key 与包名/签名SHA1绑定"
                            rCode == 1908 -> "请求过于频繁，请稍后再试"
                            else -> "搜索失败（错误码 $rCode），请稍后重试"
                        })
                    }
                }
                override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
            })
            search.searchPOIAsyn() // 发起异步请求
        } catch (t: Throwable) {
            // Errors raised while building or sending the request surface as a hint with the
            // throwable's message, or a fallback text when it has none.
            setHint("搜索失败：${t.message ?: "未知错误"}")
        }
    }

    // 页面骨架
    Column(Modifier.fillMaxSize().background(Pal.white).statusBarsPadding()) {
        // 顶部搜索栏
        Row(
            Modifier.fillMaxWidth().background(Pal.white)
                .padding(rpx(24), rpx(18)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.weight(1f)
                    .background(Pal.paper, RoundedCornerShape(rpx(44)))
                    .padding(rpx(26), rpx(18)),
            ) {
                if (query.isEmpty()) Text("搜索地点，如：西安钟楼", color = Pal.ink30, fontSize = rpxText(26))
                // Input is cut to 40 characters on every change; the placeholder above shows only
                // while the query is empty.
                BasicTextField(
                    value = query, onValueChange = { query = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(28)),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true, cursorBrush = SolidColor(Pal.ink),
                )
            }
            Spacer(Modifier.width(rpx(16)))
            // A search runs only on this tap; typing alone sends no request.
            Text(
                "搜索",
                Modifier
                    .background(Pal.brand, RoundedCornerShape(rpx(44)))
                    .clickable { doSearch(query) { hintText = it } }
                    .padding(rpx(32), rpx(18)),
                color = Pal.onBrand, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold,
            )
        }

        // 搜索结果（有结果才显示）
        if (pois.isNotEmpty()) {
            // A fixed 460 rpx height with its own scroll keeps a long result list from pushing the
            // map off screen.
            Column(
                Modifier.fillMaxWidth().height(rpx(460)).verticalScroll(rememberScrollState())
                    .background(Pal.white),
            ) {
                pois.forEach { poi ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Results without coordinates cannot be picked, and the tap is
                                // ignored.
                                val loc = poi.latLonPoint ?: return@clickable
                                applyPoint(
                                    loc.latitude, loc.longitude, poi.title,
                                    listOf(poi.provinceName, poi.cityName, poi.adName, poi.snippet).filter { !it.isNullOrEmpty() }.joinToString(""),
                                )
                                // Clearing the list hides this panel and gives its height back to
                                // the map.
                                pois.clear()
                            }
                            .padding(rpx(28), rpx(20)),
                    ) {
                        Text(poi.title, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
                        Text(
                            listOf(poi.provinceName, poi.cityName, poi.adName, poi.snippet).filter { !it.isNullOrEmpty() }.joinToString(""),
                            color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(4)),
                        )
                    }
                    Hairline()
                }
            }
        }

        // 地图主体
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The factory runs once when the view is created, and update is empty. Later code
            // reaches the map only through the amap and mapView references stored here.
            AndroidView(
                factory = { ctxA ->
                    // 隐私合规声明，须在创建 MapView 前调用
                    try {
                        MapsInitializer.updatePrivacyShow(ctxA, true, true)
                        MapsInitializer.updatePrivacyAgree(ctxA, true)
                        ServiceSettings.updatePrivacyShow(ctxA, true, true)
                        ServiceSettings.updatePrivacyAgree(ctxA, true)
                    } catch (_: Throwable) {}
                    val mv = MapView(ctxA).also { mapView = it; it.onCreate(Bundle()); it.onResume() }
                    val map = mv.map.also { amap = it }
                    // 标准底图
                    try { map.mapType = AMap.MAP_TYPE_NORMAL } catch (_: Throwable) {}
                    map.uiSettings.isZoomControlsEnabled = false
                    // 有初始坐标时直接对准该点，否则以全国视角进入
                    if (hasInit) {
                        // Suppressed so the first move to a supplied point keeps the supplied name
                        // and address.
                        suppressSnap = true; map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(initLat, initLng), 16f))
                    } else {
                        // Without an initial point, the map opens on the fallback centre constants
                        // at zoom 4 instead of 16.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(initLat, initLng), 4f))
                    }
                    // 相机停下后以中心点为选点：逆解地址并尝试吸附（程序触发的移动跳过一次）
                    map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                        override fun onCameraChange(p: CameraPosition?) {}
                        override fun onCameraChangeFinish(p: CameraPosition?) {
                            // Consumes the flag set by a programmatic move: one finish event is
                            // skipped, and the next user pan is handled normally.
                            if (suppressSnap) { suppressSnap = false; return }
                            val target = p?.target ?: return
                            // A user pan starts a fresh pick, so an earlier pre-snap point no
                            // longer applies.
                            preSnap = null
                            picked = target
                            // Both requests are asynchronous, and each writes the address when its
                            // own reply is posted back.
                            reverseGeocode(geoSearch, { address = it }, target.latitude, target.longitude)
                            snapToNearestPoi(target.latitude, target.longitude)
                        }
                    })
                    // 单击地图任意处 = 选中该点并移到屏幕中心
                    map.setOnMapClickListener { ll -> picked = ll; map.animateCamera(CameraUpdateFactory.newLatLng(ll)) }
                    mv
                },
                modifier = Modifier.fillMaxSize(),
                update = { },
            )
            // 中心 pin 上移 32rpx，使底尖对准地图中心
            CenterPin(Modifier.align(Alignment.Center).offset(y = -rpx(32)))
        }

        // 底部信息面板 + 确认按钮
        Column(Modifier.fillMaxWidth().background(Pal.white).navigationBarsPadding()) {
            // A set hint takes priority over the coordinate read-out. Coordinates show six
            // decimals, so 34.3 becomes 34.300000.
            val coordText = hintText.ifEmpty {
                picked?.let {
                    "已选坐标：${"%.6f".format(it.latitude)}, ${"%.6f".format(it.longitude)} · ${if (snapEnabled) "吸附模式" else "自由选点"}（点此切换）"
                } ?: "点击地图选取位置，或搜索地点"
            }
            // The whole line acts as the snap toggle. Amber marks a hint; grey marks the
            // coordinate read-out.
            Text(
                coordText,
                Modifier.fillMaxWidth().clickable { toggleSnap() }.padding(rpx(28), rpx(12)),
                color = if (hintText.isNotEmpty()) Pal.amber else Pal.ink45, fontSize = rpxText(22),
            )
            Hairline()
            // 地点名称 —— 可手动修正，提交时带回调用方
            Row(Modifier.fillMaxWidth().padding(rpx(28), rpx(14)), verticalAlignment = Alignment.CenterVertically) {
                Text("地点名称", color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.width(rpx(150)))
                Box(Modifier.weight(1f)) {
                    if (name.isEmpty()) Text("例如：光形纪摄影工作室", color = Pal.ink30, fontSize = rpxText(26))
                    // The name is cut to 30 characters and stays editable after search or snap
                    // fills it.
                    BasicTextField(
                        value = name, onValueChange = { name = it.take(30) }, modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(28)), singleLine = true, cursorBrush = SolidColor(Pal.ink),
                    )
                }
            }
            // 详细地址（选点后自动填充）
            Text(
                address.ifBlank { "地址将在地图上点选后自动填写" },
                Modifier.fillMaxWidth().padding(start = rpx(28), end = rpx(28), bottom = rpx(6)), color = Pal.ink45, fontSize = rpxText(22),
                lineHeight = rpxText(32f),
            )
            PrimaryButton("确认选点", Modifier.padding(rpx(28), rpx(16))) {
                // The local copy lets the smart cast to non-null hold inside when, since picked is
                // a delegated state property.
                val real = picked
                when {
                    real == null -> hintText = "请先点击地图或搜索选择位置"
                    else -> finishWith(LocationPick(name.trim(), address.trim(), real.latitude, real.longitude))
                }
            }
        }
    }

    // MapView 跟随页面生命周期
    DisposableEffect(lifecycleOwner) {
        // Only resume and pause are forwarded to the MapView; destruction is handled in onDispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView?.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView?.onPause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The MapView is destroyed when the composable leaves composition, together with
            // removing the observer.
            mapView?.onDestroy()
        }
    }

    // 初始化 GeocodeSearch
    LaunchedEffect(Unit) {
        // Created once. Until it exists, reverseGeocode returns without touching the address.
        if (geoSearch == null) {
            try {
                val gs = GeocodeSearch(ctx)
                // The listener receives addressState itself, so its posted write updates the same
                // state that address reads.
                gs.setOnGeocodeSearchListener(AddressGeocodeListener(handler, addressState))
                geoSearch = gs
            } catch (_: Throwable) {}
        }
    }
}

/** 解析初始 JSON（lat/lng/name/address），坐标非零时回调 onInit */
@Composable
private fun LaunchedEffectInit(initialJson: String?, onInit: (Double, Double, String, String) -> Unit) {
    // Keyed on initialJson, so a different string re-runs the parse.
    LaunchedEffect(initialJson) {
        if (initialJson == null) return@LaunchedEffect
        try {
            // Malformed JSON is swallowed, and the page starts with no initial point.
            val o = JSONObject(initialJson)
            val lat = o.optDouble("lat")
            val lng = o.optDouble("lng")
            // A (0, 0) pair is treated as no initial point. optString yields an empty string for a
            // missing name or address key.
            if (lat != 0.0 || lng != 0.0) onInit(lat, lng, o.optString("name"), o.optString("address"))
        } catch (_: Throwable) {}
    }
}

/** 逆地理解析当前坐标地址 */
private fun reverseGeocode(gs: GeocodeSearch?, setAddress: (String) -> Unit, lat: Double, lng: Double) {
    // Without a GeocodeSearch instance, nothing happens and the address is left as it was.
    if (gs == null) return
    // The placeholder is shown immediately; AddressGeocodeListener later replaces it with the
    // result or a fallback text.
    setAddress("地址解析中...")
    try {
        // Search radius is 200 m, with coordinates in the GeocodeSearch.AMAP type.
        gs.getFromLocationAsyn(RegeocodeQuery(LatLonPoint(lat, lng), 200f, GeocodeSearch.AMAP))
    } catch (_: Throwable) { setAddress("（地址解析失败，可直接填地点名称）") }
}

/**
 * Receives reverse-geocode replies for the shared GeocodeSearch. It writes the formatted address,
 * or a fallback text when the code is not success or no address came back, into the given state
 * through the main handler. Forward geocode replies are ignored.
 */
class AddressGeocodeListener internal constructor(
    private val mainHandler: Handler,
    private val address: MutableState<String>,
) : GeocodeSearch.OnGeocodeSearchListener {
    override fun onGeocodeSearched(result: GeocodeResult?, rcode: Int) {}
    override fun onRegeocodeSearched(result: RegeocodeResult?, rcode: Int) {
        val formatted = if (rcode == AMapException.CODE_AMAP_SUCCESS) result?.regeocodeAddress?.formatAddress else null
        // Posting keeps the state write on the main looper, whatever thread the reply arrived on.
        mainHandler.post { address.value = formatted ?: "（未解析到地址，可直接填地点名称）" }
    }
}

/** 中心 pin：圆头水滴，底尖位于画布底边 */
@Composable
private fun CenterPin(modifier: Modifier = Modifier) {
    // The stroke width is converted to pixels because the draw scope works in pixels.
    val stroke = with(LocalDensity.current) { rpx(5).toPx() }
    Canvas(modifier.size(rpx(48), rpx(64))) {
        // The radius is half the width, so the round head is a full-width circle spanning 0 to 2r
        // from the top.
        val cx = size.width / 2f; val r = size.width / 2f
        // 水滴：上方圆头 + 下方尖角，尖端落在画布底边
        val path = Path().apply {
            addOval(Rect(0f, 0f, size.width, size.width))
            // The triangle's base sits at y = 1.66r inside the circle, with half-width 0.4r, and
            // its apex is the canvas bottom. For the 48 by 64 rpx canvas, r is 24 rpx, so the tip
            // lies 32 rpx below the centre, which is why the pin is raised by 32 rpx.
            moveTo(cx - r * 0.4f, r + r * 0.66f); lineTo(cx, size.height); lineTo(cx + r * 0.4f, r + r * 0.66f); close()
        }
        // The stroke is drawn first and the fill over it, so only the outer half of the light
        // stroke remains as an outline.
        drawPath(path, Pal.paper, style = Stroke(stroke)) // 浅色描边，使 pin 与底图区分
        drawPath(path, Pal.ink)
        // A white dot of radius 0.34r sits at the centre of the round head.
        drawCircle(Color.White, r * 0.34f, Offset(cx, r))
        drawCircle(Pal.ink, r * 0.10f, Offset(cx, size.height - r * 0.10f)) // 尖端锚点
    }
}
