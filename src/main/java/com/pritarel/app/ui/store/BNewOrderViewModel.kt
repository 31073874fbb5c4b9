/*
 * Backs the screen for creating a store-B order, keeping every form value in one immutable UiState
 * held in `_state`. The screen reads it through `state` and changes it only through the setter
 * methods. `load()` fills the package list, which package selection, location toggling,
 * package-name matching from pasted text and `submit` all read. Pasted text can fill fields in two
 * ways: `recognizeMachine` parses it locally, and `recognizeAi` asks the server. Both paths merge
 * results through `applyFields` and `applyPackageText`. `submit` validates a snapshot of the
 * state, then posts it as JSON.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * 门店 B 新建订单 ViewModel：加载套餐、维护表单、识别粘贴文本并提交到 /api/store-b/orders。
 */
class BNewOrderViewModel : ViewModel() {

    /**
     * `lat` and `lng` are nullable, and `submit` leaves out the matching JSON key when either one
     * is null.
     */
    data class PkgLocation(val name: String, val address: String, val lat: Double?, val lng: Double?)
    /**
     * Each entry in `items` is an (item id, item name) pair. `itemIndex` and the item index
     * returned by `matchPackage` point into this list.
     */
    data class Pkg(
        val id: Long,
        val name: String,
        val price: Double,
        val locationLimit: Int,
        val locations: List<PkgLocation>,
        val items: List<Pair<Long, String>>,
    )

    /**
     * The state is only ever replaced through `copy` inside `_state.update`. In `pkgIndex` and
     * `itemIndex`, -1 means nothing is selected. `locationIdx` holds indices into the selected
     * package's locations.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String = "",
        val packages: List<Pkg> = emptyList(),
        val pkgIndex: Int = -1,
        val itemIndex: Int = -1,           // -1 表示未选套餐内容（套餐有内容时必选）
        val locationIdx: Set<Int> = emptySet(),
        val storeAName: String = "",
        val customerName: String = "",
        val customerPhone: String = "",
        val customerWechat: String = "",
        val backupPhone: String = "",      // 可选，填了需 11 位
        val date: String = "",             // yyyy-MM-dd
        val time: String = "",             // HH:mm
        val payMethod: String = "wechat",
        val remark: String = "",
        val submitting: Boolean = false,
        val pasteText: String = "",        // 粘贴的顾客信息（本地解析或 AI 识别）
        val recognizing: Boolean = false,  // AI 识别进行中
        val aiHint: Boolean = false,       // 表单值是否由机器识别填充
        val recentStoreNames: List<String> = emptyList(),  // 最近使用的店名
    ) {
        /**
         * Null while `pkgIndex` is -1 or past the end of `packages`, so validation treats an
         * out-of-range index the same as no selection.
         */
        val pkg: Pkg? get() = packages.getOrNull(pkgIndex)
        /**
         * A positive package limit wins; otherwise every location may be chosen. For example,
         * limit 0 with 3 locations gives 3, and no package at all gives 0.
         */
        val locationLimit: Int get() {
            val p = pkg ?: return 0
            return if (p.locationLimit > 0) p.locationLimit else p.locations.size
        }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        // Clearing `loadError` before the request means a retry hides the previous failure message
        // while it loads.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, loadError = "") }
            // A missing or non-array "list" yields an empty package list rather than a failure.
            // Only object entries whose "status" is "on" are kept.
            runCatching { ServiceLocator.api.get("/api/store-b/packages") }.onSuccess { resp ->
                val arr = ((resp as? JsonObject)?.get("list") as? JsonArray)
                    ?.mapNotNull { it as? JsonObject }
                    ?.filter { (it["status"] as? JsonPrimitive)?.content == "on" } ?: emptyList()
                // Missing or unparseable fields fall back to 0, 0.0 or an empty string, and
                // non-object entries in locations and items are dropped. An item without a numeric
                // id is skipped entirely, so item indices count only the parseable items.
                val pkgs = arr.map { p ->
                    Pkg(
                        id = (p["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
                        name = (p["name"] as? JsonPrimitive)?.content ?: "",
                        price = (p["price"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0,
                        locationLimit = (p["locationLimit"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                        locations = (p["locations"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { l ->
                            PkgLocation(
                                (l["name"] as? JsonPrimitive)?.content ?: "",
                                (l["address"] as? JsonPrimitive)?.content ?: "",
                                (l["lat"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                                (l["lng"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                            )
                        } ?: emptyList(),
                        items = (p["items"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.mapNotNull { o ->
                            val id = (o["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return@mapNotNull null
                            id to ((o["name"] as? JsonPrimitive)?.content ?: "")
                        } ?: emptyList(),
                    )
                }
                // Only `loading` and `packages` change here, so an earlier `pkgIndex` survives a
                // reload.
                _state.update { it.copy(loading = false, packages = pkgs) }
            }.onFailure { e -> _state.update { it.copy(loading = false, loadError = e.message ?: "加载失败") } }
        }
    }

    fun setPkg(index: Int) = _state.update {
        // Choosing a package clears the item choice and preselects the first location when the
        // package has any. The index is not range-checked; an out-of-range value simply makes
        // `pkg` null.
        it.copy(pkgIndex = index, itemIndex = -1,
            locationIdx = if ((it.packages.getOrNull(index)?.locations?.size ?: 0) > 0) setOf(0) else emptySet())
    }

    fun setItem(index: Int) = _state.update { it.copy(itemIndex = index) }

    // 多选点：超过上限时顶掉最早选中的
    fun toggleLocation(idx: Int) = _state.update { s ->
        when {
            // Tapping a location that is already selected deselects it.
            idx in s.locationIdx -> s.copy(locationIdx = s.locationIdx - idx)
            // `drop(1)` removes the oldest choice because Kotlin's set `+` and `-` keep insertion
            // order. For example, with limit 2 and {0, 2}, toggling 3 gives {2, 3}. With a limit
            // of 0 and an empty set, this branch still yields {idx}.
            s.locationIdx.size >= s.locationLimit -> s.copy(locationIdx = (s.locationIdx.drop(1) + idx).toSet())
            else -> s.copy(locationIdx = s.locationIdx + idx)
        }
    }

    fun setStoreAName(v: String) = _state.update { it.copy(storeAName = v) }
    fun setCustomerName(v: String) = _state.update { it.copy(customerName = v) }
    /**
     * Keeps only digits and cuts to 11, so "138-0013-8000" is stored as "13800138000".
     */
    fun setCustomerPhone(v: String) = _state.update { it.copy(customerPhone = v.filter(Char::isDigit).take(11)) }
    fun setCustomerWechat(v: String) = _state.update { it.copy(customerWechat = v) }
    fun setBackupPhone(v: String) = _state.update { it.copy(backupPhone = v.filter(Char::isDigit).take(11)) }
    fun setDate(v: String) = _state.update { it.copy(date = v) }
    fun setTime(v: String) = _state.update { it.copy(time = v) }
    fun setPayMethod(v: String) = _state.update { it.copy(payMethod = v) }
    fun setRemark(v: String) = _state.update { it.copy(remark = v) }
    fun setPasteText(v: String) = _state.update { it.copy(pasteText = v) }
    fun setRecentNames(list: List<String>) = _state.update { it.copy(recentStoreNames = list) }

    // 机器识别（本地解析）：把粘贴文本解析成各字段填入，识别出套餐名时一并匹配套餐；手动可改。
    fun recognizeMachine(onToast: (String) -> Unit) {
        // Runs synchronously on the caller's thread, with no loading flag.
        val text = _state.value.pasteText.trim()
        if (text.isEmpty()) { onToast("请先粘贴顾客信息文本"); return }
        val p = OrderTextParser.parse(text)
        applyFields(p)
        // `aiHint` is set even when the parser found nothing.
        _state.update { it.copy(aiHint = true) }
        // A toast appears here only when the parser returned package text. A parse that yields
        // only plain fields fills them silently.
        p.packageText?.let { onToast(applyPackageText(it)) }
    }

    // AI 识别：调服务端提取字段并填入；识别出套餐名时按本地规则匹配套餐。
    fun recognizeAi(onToast: (String) -> Unit) {
        val text = _state.value.pasteText.trim()
        if (text.isEmpty()) { onToast("请先粘贴顾客信息文本"); return }
        // Ignores taps while a server recognition is still running, so at most one request's
        // result is applied at a time.
        if (_state.value.recognizing) return
        viewModelScope.launch {
            _state.update { it.copy(recognizing = true) }
            runCatching { ServiceLocator.storeBApi.recognizeOrderText(text) }.onSuccess { o ->
                val ai = parseFields((o as? JsonObject)?.get("fields") as? JsonObject)
                _state.update { it.copy(recognizing = false) }
                // AI 只负责字段；套餐用 AI 识别出的套餐名按本地规则匹配
                val labels = labelsOf(ai)
                // `labelsOf` does not count time. So if only the time came back and there is no
                // package name, the user is told nothing was recognised and the time is not
                // applied.
                if (labels.isEmpty() && ai.packageText.isNullOrBlank()) {
                    onToast("未识别到有效信息，请手动填写")
                    return@onSuccess
                }
                // `packageText` is left out because `applyFields` never reads it; the package goes
                // through `applyPackageText` instead.
                applyFields(OrderTextParser.Parsed(
                    customerPhone = ai.customerPhone, customerName = ai.customerName,
                    customerWechat = ai.customerWechat, storeAName = ai.storeAName,
                    date = ai.date, time = ai.time,
                ))
                // Builds one message per line. For example, phone and name plus a matched package
                // give an "已识别：手机号、姓名…" line followed by the package result line.
                val parts = mutableListOf<String>()
                if (labels.isNotEmpty()) parts.add("已识别：" + labels.joinToString("、") + "；其余请手动填写")
                ai.packageText?.let { parts.add(applyPackageText(it)) }
                onToast(parts.joinToString("\n"))
            }.onFailure {
                _state.update { s -> s.copy(recognizing = false) }
                onToast("AI 识别失败，请稍后重试或手动填写")
            }
        }
    }

    // 把识别出的字段逐项填入表单，未识别（null）的保留原值
    private fun applyFields(p: OrderTextParser.Parsed) = _state.update { it.copy(
        storeAName = p.storeAName ?: it.storeAName,
        customerName = p.customerName ?: it.customerName,
        customerPhone = p.customerPhone ?: it.customerPhone,
        customerWechat = p.customerWechat ?: it.customerWechat,
        date = p.date ?: it.date,
        time = p.time ?: it.time,
    ) }

    /**
     * Values are trimmed, and empty strings become null so that `applyFields` keeps what the user
     * already typed. Non-primitive values such as objects or arrays also become null.
     */
    private fun parseFields(o: JsonObject?): OrderTextParser.Parsed {
        if (o == null) return OrderTextParser.Parsed()
        fun s(k: String) = (o[k] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }
        return OrderTextParser.Parsed(
            customerPhone = s("customerPhone"),
            customerName = s("customerName"),
            customerWechat = s("customerWechat"),
            storeAName = s("storeAName"),
            date = s("date"),
            time = s("time"),
            packageText = s("packageName"),
        )
    }

    // 已识别字段的标签（任一段非空即计入）
    private fun labelsOf(vararg p: OrderTextParser.Parsed): List<String> {
        val out = mutableListOf<String>()
        // Any one of the given results having a non-blank value is enough to add that label.
        if (p.any { !it.customerPhone.isNullOrBlank() }) out.add("手机号")
        if (p.any { !it.customerName.isNullOrBlank() }) out.add("姓名")
        if (p.any { !it.customerWechat.isNullOrBlank() }) out.add("微信号")
        if (p.any { !it.storeAName.isNullOrBlank() }) out.add("店名")
        if (p.any { !it.date.isNullOrBlank() }) out.add("拍摄时间")
        return out
    }

    /**
     * Removes whitespace and both full-width and ASCII parentheses, so "Gold Set (A)" and
     * "GoldSet（A）" both normalise to "GoldSetA".
     */
    private fun normalizeName(s: String): String = s.replace(Regex("[\\s（）()]"), "")

    // 匹配套餐：选文本中包含的最长套餐名得到套餐；套餐名之后的余文先按内容名完全相等匹配，
    // 否则取第一个被余文包含的内容名。识别不到套餐不强填。命中返回 (套餐下标, 内容下标)。
    private fun matchPackage(pkgText: String, packages: List<Pkg>): Pair<Int, Int>? {
        val t = normalizeName(pkgText)
        if (t.isEmpty()) return null
        // 第一步：选最长匹配的套餐名
        var bestP = -1; var len = 0
        packages.forEachIndexed { pi, pkg ->
            val name = normalizeName(pkg.name)
            // The strict `>` keeps the earlier package when two normalised names have equal
            // length.
            if (name.isNotEmpty() && name.length > len && t.contains(name)) { bestP = pi; len = name.length }
        }
        if (bestP < 0) return null
        val pkgHit = packages[bestP]
        // 第二步：套餐名之后的余文匹配该套餐内的内容
        var itemHit = -1
        // `rest` is whatever follows the first occurrence of the chosen name. For example, text
        // "GoldSetA" with package "GoldSet" leaves "A".
        val rest = t.substring(t.indexOf(normalizeName(pkgHit.name)) + len)
        if (rest.isNotEmpty()) {
            // The exact match is tried first. With rest "AB" and items ["A", "AB"], it picks "AB"
            // (index 1), whereas a containment check alone would stop at "A" (index 0).
            val exact = pkgHit.items.indexOfFirst { normalizeName(it.second) == rest }
            if (exact >= 0) itemHit = exact
            else pkgHit.items.indexOfFirst { val n = normalizeName(it.second); n.isNotEmpty() && rest.contains(n) }
                .let { if (it >= 0) itemHit = it }
        }
        // `itemHit` stays -1 when no item matched, which forces a manual item choice at `submit`
        // whenever the package has items.
        return bestP to itemHit
    }

    // 把套餐文本匹配到套餐，命中则自动选中，返回提示文案。
    private fun applyPackageText(pkgText: String): String {
        // Matches against the current package list. Before `load` has finished, that list is
        // empty, so the result is the not-found message.
        val (pi, ii) = matchPackage(pkgText, _state.value.packages) ?: return "未找到匹配的套餐：$pkgText，请手动选择"
        val pkg = _state.value.packages[pi]
        // Selection is reset the same way `setPkg` does it, using the matched item instead of -1.
        _state.update { it.copy(pkgIndex = pi, itemIndex = ii,
            locationIdx = if (pkg.locations.isNotEmpty()) setOf(0) else emptySet()) }
        val itemName = pkg.items.getOrNull(ii)?.second
        return "已自动选择套餐：${pkg.name}${itemName?.let { "（$it）" } ?: ""}"
    }

    // 客户端校验后提交；成功时提示并调 onDone()。
    fun submit(onToast: (String) -> Unit, onDone: () -> Unit) {
        // The whole request is built from this snapshot, so edits made after tapping submit are
        // not sent.
        val s = _state.value
        val pkg = s.pkg
        if (s.storeAName.isBlank()) { onToast("请填写来源店名"); return }
        if (s.customerName.isBlank()) { onToast("请填写顾客姓名"); return }
        // Requires 11 digits starting with 1. The setter has already removed non-digits, so only
        // length and the first digit matter here.
        if (!Regex("^1\\d{10}$").matches(s.customerPhone)) { onToast("请填写正确的顾客手机号"); return }
        // The backup number is optional; it is only checked when it is non-empty.
        if (s.backupPhone.isNotEmpty() && !Regex("^1\\d{10}$").matches(s.backupPhone)) { onToast("备用手机号格式不正确"); return }
        if (pkg == null) { onToast("请选择套餐"); return }
        if (pkg.items.isNotEmpty() && s.itemIndex < 0) { onToast("请选择套餐内容"); return }
        if (s.date.isBlank() || s.time.isBlank()) { onToast("请选择拍摄时间"); return }
        val shootTime = "${s.date} ${s.time}"
        // Only the shape is checked, not calendar validity, so a month value of 13 still passes.
        if (!Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$").matches(shootTime)) { onToast("拍摄时间格式不正确"); return }
        // Sorting sends locations in list order rather than tap order. `getOrNull` drops indices
        // that do not exist in this package.
        val chosen = s.locationIdx.sorted().mapNotNull { pkg.locations.getOrNull(it) }
        if (pkg.locations.isNotEmpty() && chosen.isEmpty()) { onToast("请选择拍摄地点"); return }

        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            val r = runCatching {
                ServiceLocator.api.post("/api/store-b/orders", buildJsonObject {
                    put("storeAName", s.storeAName.trim())
                    put("packageId", pkg.id)
                    // `packageItemId` is omitted when no item is selected, which validation allows
                    // only for packages without items.
                    if (s.itemIndex >= 0) put("packageItemId", pkg.items[s.itemIndex].first)
                    put("customerName", s.customerName.trim())
                    put("customerPhone", s.customerPhone)
                    put("customerWechat", s.customerWechat.trim())
                    // Sent even when empty, so the server receives an empty string rather than a
                    // missing key.
                    put("customerBackupPhone", s.backupPhone)
                    put("shootTime", shootTime)
                    // The `shootLocations` key is present only for packages that have locations.
                    if (pkg.locations.isNotEmpty()) putJsonArray("shootLocations") {
                        chosen.forEach { l ->
                            add(buildJsonObject {
                                put("address", l.address)
                                l.lat?.let { put("lat", it) }
                                l.lng?.let { put("lng", it) }
                                put("name", l.name)
                            })
                        }
                    }
                    put("payMethod", s.payMethod)
                    put("remark", s.remark.trim())
                })
            }
            // `submitting` is left true on success; only the failure branch clears it.
            r.onSuccess { onToast("订单已创建（${pkg.name}）"); onDone() }
                .onFailure {
                    _state.update { st -> st.copy(submitting = false) }
                    onToast(it.message ?: "创建失败")
                }
        }
    }
}
