/*
 * Two store-side screens share this file: an account page with a store card and settings entries,
 * and a store editor. The account page only reads state from BMineViewModel and the session, and
 * starts `vm.load()` once. The editor keeps every field in MutableState objects owned by a view
 * model tied to the current back-stack entry, and fills them once from GET /api/store-b/my. The
 * map picker writes its result back into that state through a MapPickHub callback. Saving hands
 * the same state objects to saveBStore, which PUTs the trimmed fields and then pops the page or
 * shows the error.
 */
package com.pritarel.app.ui.store

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.shared.R

import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * B 端「我的」页：
 *   店铺信息卡（logo / 店名 / 角色标签 / 电话或联系人 / 定位 / 编辑入口）+
 *   设置区（账号管理 / 用户反馈 / 使用说明）。
 * 编辑店铺走 Route.BStoreEdit。
 */
@Composable
fun BMineScreen(onLoggedOut: () -> Unit) {
    // The view model supplies loading, noStore, loadError, profile and voiceOn; the branches below
    // check them in that order, so a load error only shows when neither loading nor noStore is
    // set.
    val vm: BMineViewModel = viewModel()
    val ui by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // The session is collected as state, so a role change recomposes the page and re-evaluates
    // both the role label and the edit permission.
    val session by ServiceLocator.session.state.collectAsState()
    val role = session.staffRole
    // This one flag gates both the whole-card click into Route.BStoreEdit and the visible "编辑"
    // hint, so the two always agree.
    val canEditStore = BRole.allows(role, BRole.STORE_SETTINGS)
    // The Unit key starts the load once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // 顶栏右侧：齿轮（设置）。
    PageScaffold(
        title = "我的",
        scrollable = false,
        actions = {
            Image(painterResource(R.drawable.ic_gear), "设置",
                modifier = Modifier
                    .clickable { nav.push(Route.Settings) }
                    .padding(horizontal = 10.rpx()),
                colorFilter = ColorFilter.tint(Pal.ink)
            )
        },
        bottomNav = { StoreBTabBar(Route.BMine) }
    ) {
        // 可滚动内容区
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 28.rpx()), horizontalAlignment = Alignment.Start) {

            if (ui.loading) {
                Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                    Text("加载中...", color = Pal.ink45, fontSize = 24.rpxText())
                }
            } else if (ui.noStore) {
                // 已登录但未绑定店铺
                CardBox { }
            } else if (ui.loadError.isNotEmpty()) {
                CardBox { Text(ui.loadError, color = Pal.ink65, fontSize = 26.rpxText()) }
            } else {
                // A null profile returns from the Column lambda, so nothing after this point is
                // drawn, the settings card included.
                val p = ui.profile ?: return@Column
                // 店铺信息卡（需权限才可点进编辑；整卡可点）
                CardBox(modifier = if (canEditStore) Modifier.clickable { nav.push(Route.BStoreEdit) } else Modifier) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 圆形 logo
                        RemoteImage(p.logo, 120.dp, shape = CircleShape)
                        Spacer(Modifier.width(24.rpx()))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A blank store name falls back to the default label, so the title
                                // row never renders empty.
                                Text(p.name.ifBlank { "摄影店" }, color = Pal.ink, fontSize = 34.rpxText(), fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.width(14.rpx()))
                                // 当前角色标签（店长 / 员工等）
                                Text(BRole.label(role), color = Pal.teal, fontSize = 20.rpxText(),
                                    modifier = Modifier.background(Pal.paper, RoundedCornerShape(999.rpx()))
                                        .padding(horizontal = 14.rpx(), vertical = 4.rpx()))
                            }
                            // When the phone is blank the contact name is shown instead; if both
                            // are blank the line is empty but still takes its top padding.
                            Text(p.phone.ifBlank { p.contactName }, color = Pal.ink45, fontSize = 24.rpxText(),
                                modifier = Modifier.padding(top = 8.rpx()))
                            // The location line is omitted entirely for a blank name instead of
                            // showing only the pin.
                            if (p.locationName.isNotBlank()) {
                                Text("📍 ${p.locationName}", color = Pal.ink45, fontSize = 22.rpxText(), modifier = Modifier.padding(top = 8.rpx()))
                            }
                        }
                        if (canEditStore) Text("编辑", color = Pal.amber, fontSize = 24.rpxText())
                    }
                }
                Spacer(Modifier.height(24.rpx()))
            }

            // 设置区
            CardBox {
                InnerTitle("设置")
                // 新订单语音播报开关
                Row(Modifier.fillMaxWidth().padding(vertical = 22.rpx()), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("新订单语音播报", color = Pal.ink, fontSize = 28.rpxText(), fontWeight = FontWeight.SemiBold)
                        Text("收到新订单时语音提醒", color = Pal.ink45, fontSize = 22.rpxText(), modifier = Modifier.padding(top = 6.rpx()))
                    }
                    // The switch shows `ui.voiceOn` and only asks the view model to flip it, so
                    // the displayed state changes once that state updates.
                    Switch(checked = ui.voiceOn, onCheckedChange = { vm.toggleVoice() })
                }
                Hairline()
                val items = listOf(
                    Triple("账号管理", "手机号 / 登录密码 / 邮箱", Route.Account),
                    Triple("用户反馈", "提交使用反馈", Route.Feedback),
                    Triple("使用说明", "平台功能说明", Route.Guide("B"))
                )
                // Each Triple is destructured into the row's title, subtitle and destination
                // route, so adding an entry needs only a new list element.
                items.forEachIndexed { i, (title, desc, route) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { nav.push(route) }.padding(vertical = 22.rpx()),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(title, color = Pal.ink, fontSize = 28.rpxText(), fontWeight = FontWeight.SemiBold)
                            Text(desc, color = Pal.ink45, fontSize = 22.rpxText(), modifier = Modifier.padding(top = 6.rpx()))
                        }
                        Text("›", color = Pal.ink30, fontSize = 32.rpxText())
                    }
                    // Dividers go only between rows: with three items they follow indices 0 and 1,
                    // and none follows index 2.
                    if (i != items.lastIndex) Hairline()
                }
            }
            Spacer(Modifier.height(24.rpx()))

            // 底部预留
            Spacer(Modifier.height(40.rpx()))
        }
    }
}

/**
 * B 端「编辑店铺」页。
 * 字段：店铺名称 / 联系人 / 联系电话 / 客服微信 / 店铺位置 / 详细地址 / 店铺介绍。
 * 「地图选点设置位置」走地图选点页（Route.LocationPicker），
 * 经 [MapPickHub] 回填地点名/地址/坐标。
 */
@Composable
fun BStoreEditScreen() {
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current
    val api = ServiceLocator.api
    // 表单放在按栈条目取的 VM 里，去地图选点页再回来时仍在
    val vm: BStoreEditViewModel = viewModel(key = "b-store-edit-${nav.currentEntry.uid}")

    // These locals are delegates over the VM's MutableState objects, so assigning to them writes
    // straight into the VM and survives leaving composition.
    var name by vm.name
    var contactName by vm.contactName
    var phone by vm.phone
    var address by vm.address
    var intro by vm.intro
    var serviceWechat by vm.serviceWechat

    var locName by vm.locName
    var lat by vm.lat
    var lng by vm.lng

    var saving by vm.saving
    var loading by vm.loading

    // The toast helper captures this composition's context and is also handed to the save
    // coroutine for its result messages.
    fun toast(m: String) = Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()

    // 进页回填当前资料（/api/store-b/my → profile）
    LaunchedEffect(Unit) {
        // 从选点页返回时表单已在 VM 中，不再回填
        if (!loading) return@LaunchedEffect
        // The fill-in runs only while `loading` is still true; once it succeeds, `loading` turns
        // false, so returning from the picker does not overwrite edits.
        runCatching { api.get("/api/store-b/my") }.onSuccess { data ->
            val p = (data as? JsonObject)?.get("profile") as? JsonObject ?: JsonObject(emptyMap())
            name = p.str("name"); contactName = p.str("contactName"); phone = p.str("phone")
            address = p.str("address"); intro = p.str("intro"); serviceWechat = p.str("serviceWechat")
            locName = p.str("locationName")
            // Coordinates are parsed from the primitive's text, so both 31.23 and "31.23" give
            // 31.23, while a missing or non-numeric value gives null.
            lat = (p["lat"] as? JsonPrimitive)?.content?.toDoubleOrNull()
            lng = (p["lng"] as? JsonPrimitive)?.content?.toDoubleOrNull()
            loading = false
        }.onFailure { if (it !is CancellationException) nav.pop() }
    }

    PageScaffold(title = "编辑店铺信息", showBack = true, onBack = { nav.pop() }) {
        // While loading, the form is not composed at all, so no field can be edited before the
        // fill-in has run.
        if (loading) {
            EmptyHint("加载中...")
            return@PageScaffold
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 28.rpx()), horizontalAlignment = Alignment.Start) {
            // 基本信息
            CardBox {
                InnerTitle("基本信息")
                SimpleTextField(name, "店铺名称", { name = it.take(30) })
                SimpleTextField(contactName, "联系人", { contactName = it.take(20) }, modifier = Modifier.padding(top = 16.rpx()))
                // Non-digits are dropped before the limit is applied: "138-0013-8000" becomes
                // "13800138000", and any digit past the eleventh is cut.
                SimpleTextField(phone, "联系电话", { phone = it.filter(Char::isDigit).take(11) }, modifier = Modifier.padding(top = 16.rpx()))
                SimpleTextField(serviceWechat, "客服微信", { serviceWechat = it.take(30) }, modifier = Modifier.padding(top = 16.rpx()))
            }
            // 店铺位置
            CardBox(modifier = Modifier.padding(top = 20.rpx())) {
                InnerTitle("店铺位置")
                Text(
                    if (locName.isNotBlank()) "📍 $locName" else "尚未设置地图位置",
                    color = if (locName.isNotBlank()) Pal.ink else Pal.ink45, fontSize = 26.rpxText()
                )
                // 坐标预览（仅设置过才显示）
                Text(if (lat != null && lng != null) "坐标：%.6f, %.6f".format(lat, lng) else " ",
                    color = Pal.ink45, fontSize = 22.rpxText(), modifier = Modifier.padding(top = 6.rpx()))
                // The "坐标" text above formats each value to six decimals, so 31.2304 shows as
                // "31.230400"; with no coordinates a single space keeps that line's height.
                Text(
                    "＋ 地图选点设置位置",
                    color = Pal.onBrand, fontSize = 26.rpxText(), fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.background(Pal.brand, RoundedCornerShape(999.rpx()))
                        .clickable {
                            // 地图选点回调：推入选点页前注册，选点页提交一次后由 MapPickHub 清除；本页此时已离开组合，
                            // 结果写入 VM 中的表单。A null result (back) leaves every field unchanged; a pick
                            // overwrites the typed detail address as well as the name and coordinates.
                            MapPickHub.onResult = { r ->
                                if (r != null) {
                                    // These assignments run after this page has left composition;
                                    // they still land in the form because the delegates write to
                                    // the VM's state.
                                    locName = r.name
                                    address = r.address
                                    lat = r.lat; lng = r.lng
                                }
                            }
                            // 选点页从已保存的位置打开
                            nav.push(Route.LocationPicker(MapPickHub.initialJson(lat, lng, locName, address)))
                        }
                        .padding(horizontal = 28.rpx(), vertical = 14.rpx())
                )
                // This field shares `address` with the picker result, so any text typed here
                // before picking is replaced by the picked address.
                SimpleTextField(address, "详细地址", { address = it.take(100) }, modifier = Modifier.padding(top = 16.rpx()))
            }
            // 店铺介绍
            CardBox(modifier = Modifier.padding(top = 20.rpx())) {
                InnerTitle("店铺介绍")
                SimpleTextField(intro, "店铺介绍（会展示给顾客）", { intro = it.take(300) }, singleLine = false)
            }

            // The button is disabled while `saving` is true, so a second tap cannot start another
            // PUT; saveBStore clears the flag on both success and failure.
            PrimaryButton(if (saving) "保存中..." else "保存", enabled = !saving,
                modifier = Modifier.padding(vertical = 24.rpx()),
                onClick = {
                    if (name.isBlank()) { toast("请填写店铺名称"); return@PrimaryButton }
                    saving = true
                    vm.viewModelScope.launch {
                        // 与回填同一接口与字段：PUT /api/store-b/my（intro / lat / lng / locationName）
                        saveBStore(api, vm.name, vm.contactName, vm.phone, vm.address, vm.intro, vm.serviceWechat,
                            vm.lat, vm.lng, vm.locName, ::toast, nav, vm.saving)
                    }
                })
            Spacer(Modifier.height(30.rpx()))
        }
    }
}

/**
 * A missing key or a JSON null yields an empty string, and a string primitive yields its unquoted
 * content. Arrays and objects yield their JSON text with the outer quotes trimmed.
 */
private fun JsonObject.str(key: String): String =
    when (val el = this[key]) { is JsonPrimitive -> el.asStringOrNull().orEmpty(); null -> ""; else -> el.toString().trim('"') }

/**
 * Takes the state objects rather than their values and reads them only when the request body is
 * built. It resets `saving` itself, because the caller's coroutine does nothing after it.
 */
private suspend fun saveBStore(
    api: ApiClient,
    name: MutableState<String>,
    contactName: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    intro: MutableState<String>,
    serviceWechat: MutableState<String>,
    lat: MutableState<Double?>,
    lng: MutableState<Double?>,
    locationName: MutableState<String>,
    onToast: (String) -> Unit,
    nav: AppNavigator,
    saving: MutableState<Boolean>,
) {
    // Every text field is trimmed before sending, so "  Studio A " is stored as "Studio A".
    runCatching { api.put("/api/store-b/my", buildJsonObject {
        put("name", name.value.trim())
        put("contactName", contactName.value.trim())
        put("phone", phone.value.trim())
        put("address", address.value.trim())
        put("intro", intro.value.trim())
        put("serviceWechat", serviceWechat.value.trim())
        // Each coordinate key is written only when its value is non-null, so a form without
        // coordinates sends neither `lat` nor `lng`.
        lat.value?.let { put("lat", it) }
        lng.value?.let { put("lng", it) }
        // A blank location name is left out of the body instead of being sent as an empty string.
        if (locationName.value.isNotBlank()) put("locationName", locationName.value.trim())
    }) }
        .onSuccess { saving.value = false; onToast("已保存"); nav.pop() }
        .onFailure { e -> saving.value = false; onToast(e.message ?: "保存失败") }
}
