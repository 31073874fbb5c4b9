/*
 * Drives a screen that hands an existing order over to a partner store. load fetches the order and
 * the cooperation list, then fills the form with the order's customer data and photographer settle
 * price. selectPartner fetches that partner's packages, and selectPkg or selectPkgItem picks one,
 * auto-filling the amount and a settle price scaled by how many include units leave the source
 * order. All state sits in one MutableStateFlow of UiState, updated by copy; load must finish
 * first, because the film guard and calcSettle read the loaded order. submit validates the form,
 * posts the transfer and reports back through callbacks.
 */
package com.pritarel.app.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.IncludeItem
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.model.PackageItemDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 在合作摄影店之间互传整单。
class BOrderTransferViewModel : ViewModel() {

    /**
     * Amount and settle are held as raw text and parsed only in submit; an id of 0 means nothing
     * is selected.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String = "",
        val order: OrderItem? = null,
        val partners: List<PartnerRow> = emptyList(),
        val selectedPartnerId: Long = 0,
        val packages: List<PackageDto> = emptyList(),
        val loadingPackages: Boolean = false,
        val selectedPkgId: Long = 0,
        val selectedPkgItemId: Long = 0,
        val customerName: String = "",
        val customerPhone: String = "",
        val customerWechat: String = "",
        val customerBackupPhone: String = "",
        val amount: String = "",
        val settle: String = "",
        val remark: String = "",
        val origSettle: Double = 0.0,
        val submitting: Boolean = false
    ) {
        val srcItems: List<IncludeItem> get() = order?.includeItems.orEmpty()
        /**
         * Film count of the source order, taken from the include named 底片, or 0 when there is
         * none.
         */
        val srcFilm: Int get() = srcItems.firstOrNull { it.name == "底片" }?.count ?: 0
        val selectedPkg: PackageDto? get() = packages.firstOrNull { it.id == selectedPkgId }
        val selectedItem: PackageItemDto? get() = selectedPkg?.items?.firstOrNull { it.id == selectedPkgItemId }
        // 当前选中套餐（或套餐内容）带出的 includes
        val outItems: List<IncludeItem>
            get() {
                // A selected package item's includes take precedence over the package's own
                // includes.
                return parseIncludes(selectedItem?.includes ?: selectedPkg?.includes ?: "")
            }
        val remainItems: List<IncludeItem>
            get() {
                val out = outItems
                // Subtracts same-named outgoing counts from each source include, clamps at 0 and
                // drops emptied entries; for example, source 底片 20 and 精修 10 with out 底片 15 and 精修
                // 12 leaves only 底片 5, and outgoing names absent from the source are ignored.
                return srcItems.map { s ->
                    val o = out.firstOrNull { it.name == s.name }?.count ?: 0
                    s.copy(count = (s.count - o).coerceAtLeast(0))
                }.filter { it.count > 0 }
            }
        val outFilm: Int get() = outItems.firstOrNull { it.name == "底片" }?.count ?: 0
        // 预览：送出后源订单是否已无剩余（有底片按底片数算，否则按剩余 includes）
        val exhaustedPreview: Boolean
            get() = if (srcFilm > 0) (srcFilm - outFilm) <= 0 else remainItems.isEmpty()
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val api = ServiceLocator.api

    fun load(orderId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, loadError = "") }
            runCatching {
                // An order without storeBId uses 0 as its own store id for the partner matching
                // below.
                val od = ServiceLocator.ordersApi.detail(orderId).order
                val fromB = od.storeBId ?: 0L
                // A missing or wrongly typed level in the reply yields an empty partner list
                // rather than a failure.
                val partners = ((api.get("/api/store-b/b-cooperations") as? JsonObject)
                    ?.get("partners") as? JsonArray)
                    ?.mapNotNull { it as? JsonObject }.orEmpty()
                    .mapNotNull { p ->
                        // 返回"对方店"：订单来源是 from 方即对方是 toB，反之为 fromB
                        val fb = pickLongOr0(p, "fromStoreBId")
                        // Picks the side of the cooperation that is not this order's store: with
                        // order store 5, both from 5 to 9 and from 9 to 5 give partner 9; rows
                        // ending at an id of 0 or below are dropped.
                        var other = pickLongOr0(p, "toStoreBId")
                        if (fb != fromB) other = fb
                        if (other <= 0) null
                        else PartnerRow(other, pickStr(p, "partnerName"), pickStr(p, "partnerContact"), pickStr(p, "partnerPhone"))
                    }
                // A missing settle price counts as 0.0 and becomes the base for every later ratio.
                Triple(od, partners, od.photographerSettlePrice ?: 0.0)
            }.onSuccess { (od, partners, orig) ->
                _state.update {
                    // Amount stays blank unless the order amount is positive, while settle is
                    // always filled from the original price.
                    it.copy(
                        loading = false,
                        order = od,
                        partners = partners,
                        customerName = od.customerName,
                        customerPhone = od.customerPhone,
                        customerWechat = od.customerWechat,
                        customerBackupPhone = od.customerBackupPhone,
                        amount = if (od.amount > 0) fmtNum(od.amount) else "",
                        settle = fmtNum(orig),
                        remark = od.remark,
                        origSettle = orig
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, loadError = e.message ?: "加载失败") }
            }
        }
    }

    // 选目标店：拉对方店套餐
    fun selectPartner(storeBId: Long) {
        // 换目标店 → 清掉旧的套餐选择并恢复原结算价
        _state.update { s ->
            s.copy(
                selectedPartnerId = storeBId, packages = emptyList(),
                selectedPkgId = 0, selectedPkgItemId = 0, settle = fmtNum(s.origSettle)
            )
        }
        // Runs after the synchronous reset, so old packages disappear at once while the new ones
        // load.
        viewModelScope.launch {
            _state.update { it.copy(loadingPackages = true) }
            // The selected-partner check in both branches also keeps loadingPackages unchanged
            // when a reply arrives for a store that is no longer selected.
            runCatching { ServiceLocator.catalogApi.detail(storeBId) }
                // A reply for a store that is no longer the selected one is dropped.
                .onSuccess { res -> _state.update { if (it.selectedPartnerId != storeBId) it else it.copy(packages = res.packages, loadingPackages = false) } }
                .onFailure { e ->
                    _state.update { if (it.selectedPartnerId != storeBId) it else it.copy(loadingPackages = false) }
                    AppEvents.toast(e.message ?: "套餐加载失败")
                }
        }
    }

    // 底片守卫：套餐底片数超过源全部底片数时禁选
    fun filmExceed(items: List<IncludeItem>): Boolean =
        (items.firstOrNull { it.name == "底片" }?.count ?: 0) > _state.value.srcFilm

    /**
     * An item is disabled when its film count exceeds the source order's total film count.
     */
    fun itemDisabled(item: PackageItemDto) = filmExceed(parseIncludes(item.includes))

    /**
     * For example, with source film 10, a package whose items need 12 and 8 films stays
     * selectable, because one item fits.
     */
    fun pkgDisabled(pkg: PackageDto): Boolean {
        // 结构化套餐：有内容 → 全部内容禁选才算该套餐禁选；无内容 → 按整包 includes
        return if (pkg.items.isNotEmpty()) pkg.items.all { itemDisabled(it) }
        else filmExceed(parseIncludes(pkg.includes))
    }

    fun selectPkg(pkgId: Long) {
        // An unknown package id is ignored without feedback.
        val pkg = _state.value.packages.firstOrNull { it.id == pkgId } ?: return
        if (pkgDisabled(pkg)) {
            AppEvents.toast("该套餐底片数超过原订单，不可选")
            return
        }
        // 结构化套餐自动带首个可用内容的售价，之后可改
        val firstAllowed = pkg.items.firstOrNull { !itemDisabled(it) }
        // Amount comes from the first allowed item's price, then the package price, and keeps the
        // current text when both are null.
        val autoAmount = firstAllowed?.price ?: pkg.price
        _state.update { s ->
            s.copy(
                selectedPkgId = pkgId,
                selectedPkgItemId = firstAllowed?.id ?: 0,
                amount = autoAmount?.let { fmtNum(it) } ?: s.amount,
                settle = fmtNum(calcSettle(firstAllowed?.includes ?: pkg.includes))
            )
        }
    }

    /**
     * Works only within the currently selected package, so selectPkg must run first.
     */
    fun selectPkgItem(itemId: Long) {
        val pkg = _state.value.selectedPkg ?: return
        val item = pkg.items.firstOrNull { it.id == itemId } ?: return
        if (itemDisabled(item)) {
            AppEvents.toast("该套餐内容底片数超过原订单，不可选")
            return
        }
        _state.update { s ->
            s.copy(
                selectedPkgItemId = itemId,
                amount = item.price?.let { fmtNum(it) } ?: s.amount,
                settle = fmtNum(calcSettle(item.includes))
            )
        }
    }

    // 结算比例 = 送出 includes 件数 / 源 includes 件数
    private fun calcSettle(outRaw: String): Double {
        // Example: origSettle 300, source units 30, outgoing units 10 give a ratio of 1/3 and a
        // settle of 100.0; outgoing 40 caps the ratio at 1 and gives 300.0; a source with 0 units
        // keeps the full price.
        val s = _state.value
        val out = parseIncludes(outRaw).sumOf { it.count }
        val src = s.srcItems.sumOf { it.count }
        val ratio = if (src > 0) minOf(1.0, out.toDouble() / src) else 1.0
        // Rounds to two decimals by scaling by 100, rounding and dividing back.
        return Math.round(s.origSettle * ratio * 100) / 100.0
    }

    /**
     * Input caps: name 20, WeChat 40 and remark 200 characters; both phone fields keep digits only
     * and at most 11 of them.
     */
    fun setCustomerName(v: String) { _state.update { it.copy(customerName = v.take(20)) } }
    fun setCustomerPhone(v: String) { _state.update { it.copy(customerPhone = v.filter { c -> c.isDigit() }.take(11)) } }
    fun setCustomerWechat(v: String) { _state.update { it.copy(customerWechat = v.take(40)) } }
    fun setBackupPhone(v: String) { _state.update { it.copy(customerBackupPhone = v.filter { c -> c.isDigit() }.take(11)) } }
    fun setAmount(v: String) { _state.update { it.copy(amount = v) } }
    fun setSettle(v: String) { _state.update { it.copy(settle = v) } }
    fun setRemark(v: String) { _state.update { it.copy(remark = v.take(200)) } }

    // 提交 → 成功后回调 onDone
    fun submit(orderId: Long, onToast: (String) -> Unit, onDone: () -> Unit) {
        // The payload is built from this snapshot, so edits made while the request runs are not
        // sent.
        val s = _state.value
        val pkg = s.selectedPkg
        if (s.selectedPartnerId <= 0) { onToast("请选择目标摄影店"); return }
        if (s.customerName.isBlank()) { onToast("请填写顾客姓名"); return }
        // The phone must be exactly 11 digits starting with 1; the backup phone is not checked.
        if (!s.customerPhone.matches(Regex("^1\\d{10}$"))) { onToast("请填写正确的顾客电话"); return }
        if (pkg == null) { onToast("请选择目标店的套餐"); return }
        // A package that has items needs one of them chosen; a package without items is sent by id
        // alone.
        if (pkg.items.isNotEmpty() && s.selectedPkgItemId <= 0) {
            onToast("请选择套餐内容"); return
        }
        val amt = s.amount.toDoubleOrNull()
        if (amt == null || amt < 0) { onToast("请填写正确的金额"); return }
        // Settle text that does not parse is not an error; the field is simply left out of the
        // body.
        val settleVal = s.settle.toDoubleOrNull()
        // Ignores a new submit while the flag from an earlier one is still set.
        if (s.submitting) return
        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            runCatching {
                api.post("/api/store-b/orders/$orderId/transfer", buildJsonObject {
                    put("toStoreBId", s.selectedPartnerId)
                    put("customerName", s.customerName.trim())
                    put("customerPhone", s.customerPhone)
                    put("customerWechat", s.customerWechat.trim())
                    put("customerBackupPhone", s.customerBackupPhone)
                    put("packageId", pkg.id)
                    // The item id is sent only when one is selected.
                    if (s.selectedPkgItemId > 0) put("packageItemId", s.selectedPkgItemId)
                    put("amount", amt)
                    put("remark", s.remark.trim())
                    settleVal?.let { put("transferPhotographerSettlePrice", it) }
                })
            }.onSuccess { res ->
                val no = ((res as? JsonObject)?.get("childOrderNo") as? JsonPrimitive)?.content ?: ""
                onToast(if (no.isNotBlank()) "已互传，新订单 $no" else "已互传")
                onDone()
            }.onFailure { e ->
                _state.update { it.copy(submitting = false) }
                onToast(e.message ?: "互传失败")
            }
        }
    }
}
