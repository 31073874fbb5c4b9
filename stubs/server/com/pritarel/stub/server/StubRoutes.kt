// Stand-in for the store backend (not the real server): the endpoints the store app calls, each working on StubData.
package com.pritarel.stub.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One request: its query, JSON body, path ids and the signed-in user (null on public endpoints). */
internal class Call(val query: Map<String, String>, val body: JsonObject, val params: List<String>, val user: Row?) {
    val me: Row get() = user!!
    val storeId: Long get() = me.long("storeBId") ?: throw Refused("请先注册店铺")
    fun s(k: String) = ((body[k] as? JsonPrimitive)?.contentOrNull ?: "").trim()
    fun l(k: String): Long? = body[k].num()?.toLong()
    fun d(k: String): Double? = body[k].num()
    fun id(i: Int = 0) = params[i].toLong()
}

internal class Route(val method: String, pattern: String, val auth: Boolean, val handler: StubData.(Call) -> Any?) {
    val regex = Regex(pattern.replace("{id}", "(\\d+)").replace("{kind}", "(photographer-applications|b-cooperations|refunds|reshoots|location-changes)"))
}

private fun get(p: String, auth: Boolean = true, h: StubData.(Call) -> Any?) = Route("GET", p, auth, h)
private fun post(p: String, auth: Boolean = true, h: StubData.(Call) -> Any?) = Route("POST", p, auth, h)

internal val ROUTES: List<Route> = listOf(
    // ── auth ──
    post("/api/auth/send-code", false) { sendCode(it) },
    post("/api/auth/check-phone", false) { c ->
        val phone = c.s("phone")
        if (!PHONE_RE.matches(phone)) throw Refused("手机号格式不正确")
        val u = users.firstOrNull { it.str("phone") == phone && it.str("role") == c.s("role") }
        if (u == null) obj("registered" to false)
        else obj("registered" to true, "hasPassword" to u.str("password").isNotEmpty(), "status" to u.str("status"))
    },
    post("/api/auth/login", false) { login(it) },
    post("/api/auth/password") { c ->
        val newPassword = c.s("newPassword")
        if (newPassword.length < 6) throw Refused("新密码至少 6 位")
        val needOld = c.me.str("password").isNotEmpty() && c.me["mustChangePassword"].text() != "true"
        if (needOld && c.s("oldPassword") != c.me.str("password")) throw Refused("原密码错误")
        c.me.put("password", newPassword); c.me.put("mustChangePassword", false)
        obj("ok" to true)
    },
    post("/api/auth/reset-password") { c ->
        val newPassword = c.s("newPassword")
        if (newPassword.length < 6) throw Refused("新密码至少 6 位")
        c.me.put("password", newPassword); c.me.put("mustChangePassword", false)
        obj("ok" to true)
    },
    post("/api/auth/rebind-phone/verify-old") { c ->
        takeCode(c.me.str("phone"), c.s("code"))
        val ticket = UUID.randomUUID().toString()
        tickets[ticket] = c.me.long("id")!!
        obj("ok" to true, "ticket" to ticket)
    },
    post("/api/auth/rebind-phone/confirm") { c ->
        val phone = c.s("phone")
        if (tickets[c.s("ticket")] != c.me.long("id")) throw Refused("身份验证已失效，请重新验证原手机号")
        if (!PHONE_RE.matches(phone)) throw Refused("手机号格式不正确")
        if (phone == c.me.str("phone")) throw Refused("新手机号不能与原手机号相同")
        if (users.any { it.str("phone") == phone }) throw Refused("该手机号已被其他账号使用")
        takeCode(phone, c.s("code"))
        tickets.remove(c.s("ticket"))
        c.me.put("phone", phone)
        obj("ok" to true, "phone" to phone)
    },
    post("/api/auth/bind-email") { c ->
        val email = c.s("email")
        if (!EMAIL_RE.matches(email)) throw Refused("邮箱格式不正确")
        takeCode(email, c.s("code"))
        c.me.put("email", email)
        obj("ok" to true, "email" to email)
    },

    // ── common ──
    get("/api/me") { c -> meOut(c.me) },
    get("/api/notifications") { c -> feed(notifications.filter { it.str("feed") == "common" && it.long("userId") == c.me.long("id") }) },
    get("/api/store-b/notifications") { c -> feed(storeFeed(c)) },
    post("/api/notifications/{id}/read") { c -> markRead(commonFeed(c).filter { it.long("id") == c.id() }, true) },
    post("/api/store-b/notifications/{id}/read") { c -> markRead(storeFeed(c).filter { it.long("id") == c.id() }, true) },
    post("/api/notifications/read-all") { c -> markRead(commonFeed(c), false) },
    post("/api/store-b/notifications/read-all") { c -> markRead(storeFeed(c), false) },
    Route("DELETE", "/api/notifications/{id}", true) { c ->
        val n = (commonFeed(c) + storeFeed(c)).firstOrNull { it.long("id") == c.id() } ?: throw Refused("通知不存在")
        notifications.remove(n)
        obj("id" to c.id())
    },
    get("/api/todos") { c -> todos(c) },
    post("/api/feedback") { c ->
        if (c.s("content").isEmpty()) throw Refused("请填写反馈内容")
        val id = newId()
        feedback += obj("id" to id, "userId" to c.me["id"], "content" to c.s("content"), "contact" to c.s("contact"), "createdAt" to now()).toMutableMap()
        obj("id" to id)
    },
    get("/api/guide", false) { c -> guides[c.query["role"].orEmpty().uppercase()] ?: obj("title" to "", "items" to emptyList<Any>()) },
    get("/api/announcements", false) { c ->
        val at = now()
        obj("list" to announcements.filter { it.str("role") == c.query["role"].orEmpty().uppercase() && it.str("endAt") > at }
            .map { a -> obj("id" to a["id"], "title" to a["title"], "content" to a["content"], "endAt" to a["endAt"]) })
    },
    get("/api/app/latest", false) { c -> appVersions[c.query["role"].orEmpty().uppercase()] ?: throw Refused("暂无版本信息") },

    // ── orders ──
    get("/api/orders") { c -> listOrders(c) },
    get("/api/orders/{id}") { c -> orderDetail(c) },
    post("/api/orders/{id}/dispatch") { c ->
        val o = myOrder(c)
        if (o.str("status") != "pending_dispatch") throw Refused("订单当前状态不能派单")
        if (o.int("transferExhausted") == 1) throw Refused("订单内容已全部互传给合作店，不能再派单")
        val p = linkedPhotographer(c)
        o.put("photographerId", p["id"]); o.put("photographerName", p["name"])
        o.put("status", "pending_shoot"); o.put("updatedAt", now())
        orderOut(o)
    },
    post("/api/store-b/orders/{id}/reassign") { c ->
        val o = myOrder(c)
        if (o.str("status") !in setOf("pending_shoot", "arrived")) throw Refused("订单当前状态不能改派")
        val p = linkedPhotographer(c)
        if (o.long("photographerId") == p.long("id")) throw Refused("已是当前摄影师")
        o.put("photographerId", p["id"]); o.put("photographerName", p["name"]); o.put("updatedAt", now())
        orderOut(o)
    },
    post("/api/store-b/orders/{id}/bypass-pending-photos") { c ->
        val o = myOrder(c)
        if (c.s("reason").isEmpty()) throw Refused("请填写原因")
        if (o.str("status") != "shooting" && o.int("pendingPhotoCount") <= 0) throw Refused("该订单没有待补传的照片")
        o.put("status", "pending_select"); o.put("pendingPhotoCount", 0); o.put("updatedAt", now())
        logs += obj("orderId" to o["id"], "action" to "bypass_pending_photos", "reason" to c.s("reason"), "userId" to c.me["id"], "createdAt" to now()).toMutableMap()
        orderOut(o)
    },
    post("/api/store-b/orders/{id}/transfer") { c -> transfer(c) },
    post("/api/store-b/orders/{id}/revoke-transfer") { c ->
        val o = myOrder(c)
        val child = orders.firstOrNull { it.long("id") == o.long("transferredChildId") } ?: throw Refused("该订单没有可撤回的互传")
        if (child.str("status") != "pending_dispatch") throw Refused("对方已派单，不能撤回")
        orders.remove(child)
        transfers.removeAll { it.long("childOrderId") == child.long("id") }
        listOf("transferredToBId", "transferredToBName", "transferredChildId", "childOrderNo").forEach { o.remove(it) }
        o.put("mutualTransfer", 0); o.put("transferExhausted", 0); o.put("updatedAt", now())
        orderOut(o)
    },
    get("/api/store-b/orders/transfers") { c ->
        val mine = orders.filter { it.long("storeBId") == c.storeId }.mapNotNull { it.long("id") }.toSet()
        val q = c.query["orderId"]?.toLongOrNull()
        obj("list" to transfers.filter { (it.long("orderId") in mine || it.long("childOrderId") in mine) &&
            (q == null || it.long("orderId") == q || it.long("childOrderId") == q) }.reversed())
    },
    post("/api/store-b/orders/recognize-text") { c -> recognize(c) },
    post("/api/store-b/orders") { c -> newOrder(c) },
    get("/api/store-b/packages") { c -> obj("list" to packages.filter { it.long("storeBId") == c.storeId }.map { packageOut(it) }) },
    get("/api/store-b/catalog/{id}") { c ->
        val s = store(c.id()) ?: throw Refused("店铺不存在")
        val rs = reviews.filter { it.long("storeBId") == c.id() }
        val rating = rs.mapNotNull { it.long("score") }.average().takeIf { !it.isNaN() } ?: 0.0
        obj("store" to JsonObject(profileOf(s)!! + mapOf("rating" to js(Math.round(rating * 10) / 10.0), "reviewCount" to js(rs.size))),
            "packages" to packages.filter { it.long("storeBId") == c.id() && it.str("status") == "on" }.map { packageOut(it) },
            "reviews" to rs.map { JsonObject(it - "storeBId") })
    },

    // ── partners, photographers, reviews, approvals ──
    get("/api/store-b/b-cooperations") { c ->
        val me = c.storeId
        val rows = approvals.getValue("b-cooperations").filter { it.long("fromStoreBId") == me || it.long("toStoreBId") == me }
        obj("list" to rows.map { coopOut(it) },
            "partners" to rows.filter { it.str("status") == "approved" }.map { r ->
                val other = store(if (r.long("fromStoreBId") == me) r.long("toStoreBId") else r.long("fromStoreBId"))
                obj("id" to r["id"], "fromStoreBId" to r["fromStoreBId"], "toStoreBId" to r["toStoreBId"],
                    "partnerName" to other?.str("name"), "partnerContact" to other?.str("contactName"), "partnerPhone" to other?.str("phone"))
            })
    },
    get("/api/store-b/{kind}") { c -> obj("list" to approvals.getValue(c.params[0]).filter { belongs(it, c.params[0], c.storeId) }.map { approvalOut(c.params[0], it) }) },
    post("/api/store-b/{kind}/{id}/approve") { c -> act(c, true) },
    post("/api/store-b/{kind}/{id}/reject") { c -> act(c, false) },
    get("/api/store-b/photographers") { c -> obj("list" to photographers.filter { it.long("storeBId") == c.storeId }) },
    post("/api/store-b/photographers") { c ->
        val name = c.s("name"); val phone = c.s("phone")
        if (name.isEmpty() || !PHONE_RE.matches(phone)) throw Refused("请填写姓名与正确手机号")
        val old = photographers.firstOrNull { it.long("storeBId") == c.storeId && it.str("phone") == phone }
        if (old?.str("status") == "linked") throw Refused("该摄影师已在合作列表中")
        old?.put("status", "linked") ?: run { photographers += newPhotographer(c.storeId, name, phone, "", "", "") }
        obj("ok" to true)
    },
    Route("DELETE", "/api/store-b/photographers/{id}", true) { c ->
        val p = photographers.firstOrNull { it.long("storeBId") == c.storeId && it.long("id") == c.id() } ?: throw Refused("摄影师不存在")
        if (orders.any { it.long("storeBId") == c.storeId && it.long("photographerId") == c.id() && it.str("status") in ACTIVE })
            throw Refused("该摄影师还有进行中的订单，不能移除")
        photographers.remove(p)
        obj("id" to c.id())
    },
    get("/api/store-b/reviews") { c ->
        obj("list" to reviews.filter { it.long("storeBId") == c.storeId }.sortedByDescending { it.str("createdAt") }
            .map { r -> JsonObject(r - "storeBId" + ("orderNo" to js(orders.firstOrNull { it.long("id") == r.long("orderId") }?.str("orderNo")))) })
    },
    post("/api/store-b/reviews/{id}/reply") { c ->
        val r = reviews.firstOrNull { it.long("storeBId") == c.storeId && it.long("id") == c.id() } ?: throw Refused("评价不存在")
        if (c.s("content").isEmpty()) throw Refused("请填写回复内容")
        if (r.str("reply").isNotEmpty()) throw Refused("该评价已回复")
        r.put("reply", c.s("content")); r.put("replyAt", now())
        obj("id" to c.id(), "reply" to c.s("content"))
    },
    get("/api/store-b/my") { c -> obj("profile" to (profileOf(store(c.storeId)) ?: throw Refused("请先注册店铺"))) },
    Route("PUT", "/api/store-b/my", true) { c ->
        val s = store(c.storeId) ?: throw Refused("请先注册店铺")
        if (c.s("name").isEmpty()) throw Refused("请填写店铺名称")
        listOf("name", "contactName", "phone", "address", "intro", "serviceWechat").forEach { k -> if (k in c.body) s.put(k, c.s(k)) }
        listOf("lat", "lng").forEach { k -> c.d(k)?.let { s.put(k, it) } }
        if (c.s("locationName").isNotEmpty()) s.put("locationName", c.s("locationName"))
        obj("profile" to profileOf(s))
    },
)

private val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val ACTIVE = setOf("pending_shoot", "arrived", "shooting")

private fun StubData.sendCode(c: Call): JsonObject {
    val email = c.s("type") == "email"
    val to = if (email) c.s("email") else c.s("phone")
    if (email && !EMAIL_RE.matches(to)) throw Refused("邮箱格式不正确")
    if (!email && !PHONE_RE.matches(to)) throw Refused("手机号格式不正确")
    val code = "%06d".format(Random.nextInt(1_000_000))
    codes[to] = code
    println("[server stand-in] 验证码 $to: $code")
    return obj("ok" to true, "type" to if (email) "email" else "sms")
}

/** Checks and uses up the last code sent to [to]. */
private fun StubData.takeCode(to: String, code: String) {
    if (code.isEmpty() || codes[to] != code) throw Refused("验证码错误或已过期")
    codes.remove(to)
}

private fun StubData.meOut(u: Row) = obj(
    "user" to userOut(u), "profile" to profileOf(store(u.long("storeBId"))), "frozen" to false, "licenseGateOn" to false,
    "hasPassword" to u.str("password").isNotEmpty(), "mustChangePassword" to (u["mustChangePassword"].text() == "true"), "staff" to staffOut(u),
)

private fun StubData.login(c: Call): JsonObject {
    val phone = c.s("phone")
    if (!PHONE_RE.matches(phone)) throw Refused("手机号格式不正确")
    val u = users.firstOrNull { it.str("phone") == phone } ?: throw Refused("该手机号尚未注册摄影店账号，请前往网页端注册")
    if ("password" in c.body) {
        if (u.str("password").isEmpty() || c.s("password") != u.str("password")) throw Refused("手机号或密码错误")
    } else takeCode(phone, c.s("code"))
    if (u.str("role") != c.s("role")) throw Refused("该账号不是此端账号，请使用对应的 App 登录")
    if (u.str("status") != "active") throw Refused("账号已禁用，请联系平台")
    val token = UUID.randomUUID().toString().replace("-", "")
    tokens[token] = u.long("id")!!
    return JsonObject(meOut(u) + mapOf("token" to js(token), "needRegister" to js(false), "needProfile" to js(store(u.long("storeBId")) == null)))
}

private fun StubData.commonFeed(c: Call) = notifications.filter { it.str("feed") == "common" && it.long("userId") == c.me.long("id") }
private fun StubData.storeFeed(c: Call) = notifications.filter { it.str("feed") == "store" && it.long("storeBId") == c.me.long("storeBId") }

private fun feed(rows: List<Row>) = obj(
    "list" to rows.sortedByDescending { it.long("id") }.map { n -> JsonObject(n - "feed" - "userId" - "storeBId") },
    "unread" to rows.count { it.int("read") == 0 },
)

private fun markRead(rows: List<Row>, one: Boolean): JsonObject {
    if (one && rows.isEmpty()) throw Refused("通知不存在")
    rows.forEach { it.put("read", 1) }
    return obj("count" to rows.size)
}

/** To-dos are what waits on the store: orders to dispatch and pending applications. */
private fun StubData.todos(c: Call): JsonObject {
    val mine = orders.filter { it.long("storeBId") == c.storeId }
    val items = mine.filter { it.str("status") == "pending_dispatch" && it.int("transferExhausted") != 1 }.map { o ->
        obj("key" to "dispatch-${o.str("id")}", "type" to "dispatch", "refId" to o["id"], "title" to "待派单",
            "content" to "${o.str("shootTime")} ${o.str("packageName")}", "orderNo" to o["orderNo"], "customerName" to o["customerName"],
            "createdAt" to o["createdAt"], "actionLabel" to "去派单")
    } + listOf("refunds" to "退款待审批", "reshoots" to "重拍待审批", "location-changes" to "地点变更待审批").flatMap { (kind, title) ->
        approvals.getValue(kind).filter { it.long("storeBId") == c.storeId && it.str("status") == "pending" }.map { a ->
            val o = mine.firstOrNull { it.long("id") == a.long("orderId") }
            obj("key" to "$kind-${a.str("id")}", "type" to kind, "refId" to a["orderId"], "title" to title, "content" to a["reason"],
                "orderNo" to o?.get("orderNo"), "customerName" to o?.get("customerName"), "createdAt" to a["createdAt"], "actionLabel" to "去处理")
        }
    }
    return obj("total" to items.size, "items" to items)
}

private fun StubData.myOrder(c: Call): Row =
    orders.firstOrNull { it.long("id") == c.id() && it.long("storeBId") == c.storeId } ?: throw Refused("订单不存在")

private fun StubData.linkedPhotographer(c: Call): Row =
    photographers.firstOrNull { it.long("id") == c.l("photographerId") && it.long("storeBId") == c.storeId && it.str("status") == "linked" }
        ?: throw Refused("请选择合作摄影师")

private fun StubData.listOrders(c: Call): JsonObject {
    val q = c.query
    val kw = q["keyword"].orEmpty().trim().lowercase()
    var list = orders.filter { it.long("storeBId") == c.storeId }
        .filter { q["status"].isNullOrEmpty() || it.str("status") == q["status"] }
        .filter { q["payMethod"].isNullOrEmpty() || it.str("payMethod") == q["payMethod"] }
        .filter { q["startDate"].isNullOrEmpty() || it.str("shootTime").take(10) >= q["startDate"]!! }
        .filter { q["endDate"].isNullOrEmpty() || it.str("shootTime").take(10) <= q["endDate"]!! }
        .filter { o -> kw.isEmpty() || listOf("orderNo", "customerName", "customerPhone", "customerWechat", "storeAName").any { o.str(it).lowercase().contains(kw) } }
    list = if (q["sort"] == "shootTime") list.sortedBy { it.str("shootTime") } else list.sortedByDescending { it.str("createdAt") }
    return obj("list" to list.map { orderOut(it) }, "total" to list.size)
}

private fun StubData.orderDetail(c: Call): JsonObject {
    val o = orders.firstOrNull { it.long("id") == c.id() && it.long("storeBId") == c.storeId } ?: throw Refused("订单不存在")
    val pkg = packages.firstOrNull { it.long("id") == o.long("packageId") }
    val ph = photographers.firstOrNull { it.long("id") == o.long("photographerId") }
    val sb = store(o.long("storeBId"))
    return obj(
        "order" to orderOut(o),
        "storeA" to o.str("storeAName").takeIf { it.isNotEmpty() }?.let { obj("name" to it) },
        "storeB" to sb?.let { obj("id" to it["id"], "name" to it["name"], "phone" to it["phone"]) },
        "package" to pkg?.let { packageOut(it) },
        "photographer" to ph?.let { obj("id" to it["id"], "name" to it["name"], "phone" to it["phone"], "avatar" to it["avatar"]) },
        "reviews" to reviews.filter { it.long("orderId") == o.long("id") }.map { JsonObject(it - "storeBId") },
        "photos" to emptyList<String>(), "confirmations" to emptyList<Any>(), "services" to emptyList<Any>(),
    )
}

private fun StubData.transfer(c: Call): JsonObject {
    val o = myOrder(c)
    if (o.int("mutualTransfer") == 1 || o["transferredToBId"] != null || o["transferFromOrderId"] != null) throw Refused("该订单已互传过，不能再次互传")
    if (o.str("status") !in setOf("pending_dispatch", "pending_shoot")) throw Refused("订单当前状态不能互传")
    val to = c.l("toStoreBId")
    val partner = approvals.getValue("b-cooperations").any { r -> r.str("status") == "approved" &&
        setOf(r.long("fromStoreBId"), r.long("toStoreBId")) == setOf(c.storeId, to) }
    if (!partner || to == c.storeId) throw Refused("对方不是合作摄影店")
    if (c.s("customerName").isEmpty()) throw Refused("请填写顾客姓名")
    if (!PHONE_RE.matches(c.s("customerPhone"))) throw Refused("请填写正确的顾客电话")
    val amount = c.d("amount")?.takeIf { it >= 0 } ?: throw Refused("请填写正确的金额")
    val pkg = packages.firstOrNull { it.long("id") == c.l("packageId") && it.long("storeBId") == to && it.str("status") == "on" } ?: throw Refused("套餐不存在")
    val items = (pkg["items"] as? JsonArray).orEmpty().map { it as JsonObject }
    val item = items.firstOrNull { it["id"].num()?.toLong() == c.l("packageItemId") }
    if (items.isNotEmpty() && item == null) throw Refused("请选择套餐内容")
    val out = includesOf(item?.get("includes") ?: pkg["includes"])
    val src = includesOf(o["includeItems"])
    if (filmOf(out) > filmOf(src)) throw Refused("套餐底片数超过原订单")
    val exhausted = if (filmOf(src) > 0) filmOf(src) - filmOf(out) <= 0
        else src.all { (n, k) -> k - (out.firstOrNull { it.first == n }?.second ?: 0) <= 0 }
    val id = newId()
    val no = orderNo(id)
    val fromName = storeName(c.storeId); val toName = storeName(to)
    orders += obj(
        "id" to id, "orderNo" to no, "storeBId" to to, "storeAName" to o["storeAName"], "sourceStoreName" to fromName,
        "packageId" to pkg["id"], "packageName" to pkg["name"], "packageItemId" to item?.get("id"), "packageItemName" to item?.get("name"),
        "customerName" to c.s("customerName"), "customerPhone" to c.s("customerPhone"), "customerWechat" to c.s("customerWechat"),
        "customerBackupPhone" to c.s("customerBackupPhone"), "shootTime" to o["shootTime"], "shootLocations" to o["shootLocations"],
        "amount" to amount, "photographerSettlePrice" to (c.d("transferPhotographerSettlePrice") ?: o["photographerSettlePrice"]),
        "payMethod" to o["payMethod"], "status" to "pending_dispatch", "remark" to c.s("remark"), "source" to "transfer",
        "includeItems" to out.map { mapOf("name" to it.first, "count" to it.second) },
        "transferFromOrderId" to o["id"], "transferFromBId" to c.storeId, "fromOrderNo" to o["orderNo"], "createdAt" to now(),
    ).toMutableMap()
    o.put("mutualTransfer", 1); o.put("transferredToBId", to); o.put("transferredToBName", toName)
    o.put("transferredChildId", id); o.put("childOrderNo", no); o.put("transferExhausted", if (exhausted) 1 else 0); o.put("updatedAt", now())
    transfers += obj("id" to newId(), "orderId" to o["id"], "childOrderId" to id, "childOrderNo" to no,
        "fromStoreName" to fromName, "toStoreName" to toName, "createdAt" to now()).toMutableMap()
    notifyStore(to!!, "new_order", "新订单", "$fromName 互传了订单 $no（${c.s("customerName")}）", id)
    return obj("childOrderNo" to no, "childOrderId" to id)
}

private val DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private fun StubData.newOrder(c: Call): JsonObject {
    if (c.s("storeAName").isEmpty()) throw Refused("请填写来源店名")
    if (c.s("customerName").isEmpty()) throw Refused("请填写顾客姓名")
    if (!PHONE_RE.matches(c.s("customerPhone"))) throw Refused("请填写正确的顾客手机号")
    if (c.s("customerBackupPhone").isNotEmpty() && !PHONE_RE.matches(c.s("customerBackupPhone"))) throw Refused("备用手机号格式不正确")
    val pkg = packages.firstOrNull { it.long("id") == c.l("packageId") && it.long("storeBId") == c.storeId && it.str("status") == "on" } ?: throw Refused("请选择套餐")
    val items = (pkg["items"] as? JsonArray).orEmpty().map { it as JsonObject }
    val item = items.firstOrNull { it["id"].num()?.toLong() == c.l("packageItemId") }
    if (items.isNotEmpty() && item == null) throw Refused("请选择套餐内容")
    runCatching { LocalDateTime.parse(c.s("shootTime"), DATE_FMT) }.getOrNull() ?: throw Refused("拍摄时间格式不正确")
    val locs = (c.body["shootLocations"] as? JsonArray).orEmpty()
    val pkgLocs = (pkg["locations"] as? JsonArray).orEmpty()
    if (pkgLocs.isNotEmpty() && locs.isEmpty()) throw Refused("请选择拍摄地点")
    if (pkg.int("locationLimit") > 0 && locs.size > pkg.int("locationLimit")) throw Refused("最多选择 ${pkg.int("locationLimit")} 个拍摄地点")
    val id = newId()
    orders += obj(
        "id" to id, "orderNo" to orderNo(id), "storeBId" to c.storeId, "storeAName" to c.s("storeAName"), "sourceStoreName" to c.s("storeAName"),
        "packageId" to pkg["id"], "packageName" to pkg["name"], "packageItemId" to item?.get("id"), "packageItemName" to item?.get("name"),
        "customerName" to c.s("customerName"), "customerPhone" to c.s("customerPhone"), "customerWechat" to c.s("customerWechat"),
        "customerBackupPhone" to c.s("customerBackupPhone"), "shootTime" to c.s("shootTime"), "shootLocations" to locs.takeIf { it.isNotEmpty() },
        "amount" to (item?.get("price") ?: pkg["price"]), "payMethod" to c.s("payMethod").ifEmpty { "wechat" }, "status" to "pending_dispatch",
        "remark" to c.s("remark"), "source" to "store_b",
        "includeItems" to includesOf(item?.get("includes") ?: pkg["includes"]).map { mapOf("name" to it.first, "count" to it.second) },
        "createdAt" to now(),
    ).toMutableMap()
    return obj("id" to id, "orderNo" to orderNo(id))
}

private val RE_PHONE = Regex("1[3-9]\\d{9}")
private val RE_NAME = Regex("(?:姓名|顾客|客户|客人|联系人)\\s*[:：]?\\s*([\\u4e00-\\u9fa5·]{2,8})")
private val RE_WECHAT = Regex("(?:微信号?|vx|VX|wx)\\s*[:：]?\\s*([A-Za-z][A-Za-z0-9_-]{4,29})")
private val RE_STORE = Regex("(?:来源店|妆造店|店名|门店)\\s*[:：]\\s*([^\\s，,；;]{2,30})")
private val RE_PKG = Regex("(?:套餐|套系)\\s*[:：]\\s*([^\\n\\r]+)")
private val RE_YMD = Regex("(\\d{4})\\s*[-/.年]\\s*(\\d{1,2})\\s*[-/.月]\\s*(\\d{1,2})")
private val RE_MD = Regex("(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*[日号]")
private val RE_TIME = Regex("(上午|下午|晚上)?\\s*(\\d{1,2})\\s*(?:[:：]\\s*(\\d{2})|点\\s*(半|\\d{1,2}分?)?)")

/** Picks the order fields out of free text: phone, name, date, time, and the WeChat id, store and package when labelled or known. */
private fun StubData.recognize(c: Call): JsonObject {
    var t = c.s("text")
    if (t.isEmpty()) throw Refused("请粘贴顾客信息")
    val phone = RE_PHONE.find(t)?.value?.also { t = t.replace(it, " ") }
    var date: String? = null
    RE_YMD.find(t)?.let { m ->
        date = runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }.getOrNull()?.toString()
        t = t.replace(m.value, " ")
    } ?: RE_MD.find(t)?.let { m ->
        date = runCatching { LocalDate.of(LocalDate.now().year, m.groupValues[1].toInt(), m.groupValues[2].toInt()) }.getOrNull()?.toString()
        t = t.replace(m.value, " ")
    }
    val time = RE_TIME.find(t)?.let { m ->
        var h = m.groupValues[2].toInt()
        if (m.groupValues[1] in setOf("下午", "晚上") && h < 12) h += 12
        val min = m.groupValues[3].ifEmpty { m.groupValues[4].let { if (it == "半") "30" else it.removeSuffix("分") } }.ifEmpty { "0" }.toInt()
        if (h in 0..23 && min in 0..59) "%02d:%02d".format(h, min) else null
    }
    val pkgName = RE_PKG.find(t)?.groupValues?.get(1)?.trim()
        ?: packages.filter { it.long("storeBId") == c.storeId && t.contains(it.str("name")) }.maxByOrNull { it.str("name").length }
            ?.let { p -> t.substring(t.indexOf(p.str("name"))).lineSequence().first().trim() }
    return obj("fields" to obj(
        "customerPhone" to phone, "customerName" to RE_NAME.find(t)?.groupValues?.get(1), "customerWechat" to RE_WECHAT.find(t)?.groupValues?.get(1),
        "storeAName" to RE_STORE.find(t)?.groupValues?.get(1), "date" to date, "time" to time, "packageName" to pkgName,
    ))
}

private fun StubData.coopOut(r: Row) = obj(
    "id" to r["id"], "status" to r["status"], "fromStoreName" to storeName(r.long("fromStoreBId")), "toStoreName" to storeName(r.long("toStoreBId")),
    "content" to r["content"], "rejectReason" to r["rejectReason"], "createdAt" to r["createdAt"],
)

/** A store handles the applications made to it; a cooperation is handled by the store it was asked of. */
private fun belongs(r: Row, kind: String, store: Long) =
    if (kind == "b-cooperations") r.long("fromStoreBId") == store || r.long("toStoreBId") == store else r.long("storeBId") == store

private fun StubData.approvalOut(kind: String, r: Row): JsonObject {
    if (kind == "b-cooperations") return coopOut(r)
    val o = orders.firstOrNull { it.long("id") == r.long("orderId") }
    return JsonObject(r - "storeBId" - "orderId" - "avatar" - "lat" - "lng" + mapOf(
        "orderNo" to js(o?.str("orderNo")), "customerName" to js(o?.str("customerName")), "packageName" to js(o?.str("packageName")),
        "shootTime" to js(o?.str("shootTime")),
    ).filterValues { o != null })
}

private fun StubData.act(c: Call, approve: Boolean): JsonObject {
    val kind = c.params[0]
    val r = approvals.getValue(kind).firstOrNull { it.long("id") == c.id(1) && belongs(it, kind, c.storeId) } ?: throw Refused("申请不存在")
    if (kind == "b-cooperations" && r.long("toStoreBId") != c.storeId) throw Refused("只能处理对方发起的合作申请")
    if (r.str("status") != "pending") throw Refused("该申请已处理")
    val o = orders.firstOrNull { it.long("id") == r.long("orderId") }
    if (approve) {
        r.put("status", "approved")
        when (kind) {
            "photographer-applications" -> photographers.firstOrNull { it.long("storeBId") == c.storeId && it.str("phone") == r.str("phone") }
                ?.put("status", "linked")
                ?: run { photographers += newPhotographer(c.storeId, r.str("name"), r.str("phone"), r.str("avatar"), r.str("styles"), r.str("content")) }
            "refunds" -> o?.put("status", "cancelled")
            "reshoots" -> o?.put("status", if (o.long("photographerId") != null) "pending_shoot" else "pending_dispatch")
            "location-changes" -> o?.put("shootLocations", listOf(obj("name" to r["locationName"], "address" to r["address"], "lat" to r["lat"], "lng" to r["lng"])))
        }
        o?.put("updatedAt", now())
    } else {
        r.put("status", "rejected")
        r.put("rejectReason", c.s("reason").ifEmpty { "未填写原因" })
    }
    r.put("updatedAt", now())
    return obj("id" to r["id"], "status" to r["status"])
}

private fun StubData.newPhotographer(store: Long, name: String, phone: String, avatar: String, styles: String, intro: String): Row = obj(
    "id" to newId(), "storeBId" to store, "name" to name, "phone" to phone, "avatar" to avatar, "status" to "linked", "onDuty" to true,
    "styles" to styles, "avgRating" to 0, "orderCount" to 0, "intro" to intro,
).toMutableMap()

