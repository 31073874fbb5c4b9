/*
 * Hands a destination to an installed map app. It tries three apps by package name, then a generic
 * geo URI, and shows a toast when nothing opens. openNavigation passes formatted coordinates,
 * while openNavigationByKeyword passes only a search term. Both use hasApp to skip apps that are
 * not installed and start to learn whether an activity actually launched.
 */
package com.pritarel.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pritarel.app.core.AppEvents
import java.net.URLEncoder
import java.util.Locale

/**
 * 把坐标交给高德 / 百度 / 腾讯地图应用导航（坐标按 GCJ-02 传递）。
 *
 * 优先顺序：高德 -> 百度 -> 腾讯 -> 系统 geo URI；全部失败时以 toast 提示。
 */
fun openNavigation(context: Context, name: String, lat: Double?, lng: Double?) {
    // A point at exactly 0,0 is treated as having no coordinates.
    if (lat == null || lng == null || (lat == 0.0 && lng == 0.0)) {
        AppEvents.toast("该地点暂无坐标，无法导航")
        return
    }
    val displayName = name.ifBlank { "目的地" }
    val encodedName = URLEncoder.encode(displayName, "UTF-8")
    // Locale.US keeps a dot as the decimal separator on every device locale, so 31.2304 becomes
    // 31.230400.
    val lat6 = "%.6f".format(Locale.US, lat)
    val lng6 = "%.6f".format(Locale.US, lng)

    if (hasApp(context, "com.autonavi.minimap")) {
        val amap = Uri.parse(
            "androidamap://route/plan/?sourceApplication=" +
                URLEncoder.encode("摄影约拍平台", "UTF-8") +
                "&dlat=$lat6&dlon=$lng6&dname=$encodedName&dev=0&t=0"
        )
        if (start(context, amap)) return
    }
    if (hasApp(context, "com.baidu.BaiduMap")) {
        val baidu = Uri.parse(
            "baidumap://map/direction?destination=$lat6,$lng6&coord_type=gcj02&mode=driving" +
                "&src=andr.com.pritarel.photographer&destinationName=$encodedName"
        )
        if (start(context, baidu)) return
    }
    if (hasApp(context, "com.tencent.map")) {
        val tencent = Uri.parse(
            "qqmap://map/routeplan?type=drive&to=${encodedName}&tocoord=$lat6,$lng6&referer=photo-booking"
        )
        if (start(context, tencent)) return
    }
    // 兜底：系统通用 geo URI，失败再提示
    val geo = Uri.parse("geo:$lat,$lng?q=${Uri.encode(displayName)}")
    // The geo fallback uses the plain Double text of lat and lng, not the six-digit strings.
    if (!start(context, geo)) {
        AppEvents.toast("未找到可用的地图应用")
    }
}

private fun hasApp(context: Context, packageName: String): Boolean =
    context.packageManager.getLaunchIntentForPackage(packageName) != null

private fun start(context: Context, uri: Uri): Boolean = runCatching {
    // startActivity throws when no activity handles the URI. That becomes false, so the caller
    // moves on to the next choice.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    true
}.getOrDefault(false)

/**
 * 仅凭地点名称在地图应用里搜索（无经纬度时使用）。
 */
fun openNavigationByKeyword(context: Context, name: String) {
    val keyword = name.trim()
    // A blank name returns without showing any toast.
    if (keyword.isBlank()) return
    val encoded = URLEncoder.encode(keyword, "UTF-8")
    if (hasApp(context, "com.autonavi.minimap")) {
        val amap = Uri.parse(
            "androidamap://keywordSearch?sourceApplication=摄影约拍平台&keyword=$encoded&dev=0"
        )
        if (start(context, amap)) return
    }
    if (hasApp(context, "com.baidu.BaiduMap")) {
        val baidu = Uri.parse("baidumap://map/place/search?query=$encoded&src=andr.com.pritarel")
        if (start(context, baidu)) return
    }
    if (hasApp(context, "com.tencent.map")) {
        val tencent = Uri.parse("qqmap://map/keywordSearch?keyword=$encoded&referer=photo-booking")
        if (start(context, tencent)) return
    }
    // geo:0,0 with a q parameter asks the handling app to search by the query instead of a
    // position.
    val geo = Uri.parse("geo:0,0?q=$encoded")
    if (!start(context, geo)) AppEvents.toast("未找到可用的地图应用")
}
