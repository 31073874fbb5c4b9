// Stand-in for the store backend (not the real server): its in-memory data, seeded from stubs/server/seed.json.
package com.pritarel.stub.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One record: a mutable JSON object. */
internal typealias Row = MutableMap<String, JsonElement>

/** A refused action: HTTP 200 with a non-zero code and this message. */
internal class Refused(message: String, val code: Int = 1) : Exception(message)

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

/** A JSON object of the pairs whose value is not null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = js(mapOf(*pairs)) as JsonObject

internal fun JsonElement?.text(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""
internal fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
internal fun Row.str(k: String) = this[k].text()
internal fun Row.long(k: String): Long? = this[k].num()?.toLong()
internal fun Row.int(k: String): Int = this[k].num()?.toInt() ?: 0
internal fun Row.put(k: String, v: Any?) { this[k] = js(v) }

internal val PHONE_RE = Regex("^1\\d{10}$")
private val TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun now(): String = LocalDateTime.now().format(TIME_FMT)

/** (name, count) pairs of an includes value: an array of {name,count}, or JSON text of one; plain text has none. */
internal fun includesOf(el: JsonElement?): List<Pair<String, Int>> {
    val arr = when {
        el is JsonArray -> el
        el.text().trim().startsWith("[") -> runCatching { Json.parseToJsonElement(el.text()) as JsonArray }.getOrNull()
        else -> null
    } ?: return emptyList()
    return arr.mapNotNull { it as? JsonObject }.map { it["name"].text() to (it["count"].num()?.toInt() ?: 0) }
}

internal fun filmOf(includes: List<Pair<String, Int>>) = includes.firstOrNull { it.first == "底片" }?.second ?: 0

internal class StubData(seed: JsonObject) {
    private val today = LocalDate.now()
    private val dayRe = Regex("^@day([+-]\\d+)?(.*)$", RegexOption.DOT_MATCHES_ALL)

    /** Strings written "@day+N rest" in the seed become the date N days from today followed by the rest. */
    private fun expand(el: JsonElement): JsonElement = when (el) {
        is JsonObject -> JsonObject(el.mapValues { expand(it.value) })
        is JsonArray -> JsonArray(el.map { expand(it) })
        is JsonPrimitive -> dayRe.matchEntire(el.contentOrNull ?: "")?.takeIf { el.isString }?.let { m ->
            JsonPrimitive(today.plusDays(m.groupValues[1].ifEmpty { "0" }.toLong()).toString() + m.groupValues[2])
        } ?: el
    }

    private val data = expand(seed) as JsonObject
    private fun rows(k: String): MutableList<Row> =
        (data[k] as? JsonArray)?.map { (it as JsonObject).toMutableMap() }?.toMutableList() ?: mutableListOf()

    val stores = rows("stores")
    val users = rows("users")
    val packages = rows("packages")
    val photographers = rows("photographers")
    val orders = rows("orders")
    val reviews = rows("reviews")
    val notifications = rows("notifications")
    val announcements = rows("announcements")
    val guides = data["guides"] as? JsonObject ?: JsonObject(emptyMap())
    val appVersions = data["appVersions"] as? JsonObject ?: JsonObject(emptyMap())
    val approvals: Map<String, MutableList<Row>> = mapOf(
        "photographer-applications" to rows("photographerApplications"),
        "b-cooperations" to rows("cooperations"),
        "refunds" to rows("refunds"),
        "reshoots" to rows("reshoots"),
        "location-changes" to rows("locationChanges"),
    )
    val transfers = mutableListOf<Row>()
    val feedback = mutableListOf<Row>()
    val logs = mutableListOf<Row>()

    /** Last code sent, by phone or e-mail address. */
    val codes = HashMap<String, String>()
    val tokens = HashMap<String, Long>()
    val tickets = HashMap<String, Long>()

    /** The image paths the seed names (served as generated pictures). */
    val images: Set<String> = buildSet {
        fun walk(e: JsonElement) {
            when (e) {
                is JsonObject -> e.values.forEach(::walk)
                is JsonArray -> e.forEach(::walk)
                is JsonPrimitive -> if (e.isString && e.content.startsWith("/images/")) add(e.content)
            }
        }
        walk(data)
    }

    private var nextId: Long = (listOf(stores, users, packages, photographers, orders, reviews, notifications) + approvals.values)
        .flatten().maxOf { it.long("id") ?: 0 }.coerceAtLeast(999) + 1

    fun newId() = nextId++

    fun store(id: Long?) = stores.firstOrNull { it.long("id") == id }
    fun storeName(id: Long?) = store(id)?.str("name").orEmpty()

    fun profileOf(s: Row?): JsonObject? = s?.let {
        obj(*listOf("id", "name", "contactName", "phone", "address", "intro", "logo", "serviceWechat", "status", "email", "lat", "lng", "locationName")
            .map { k -> k to it[k] }.toTypedArray())
    }

    fun userOut(u: Row) = obj("id" to u["id"], "phone" to u.str("phone"), "email" to u.str("email"), "name" to u.str("name"), "avatar" to "")

    /** The staff record of a store employee; the owner (staff role "") has none. */
    fun staffOut(u: Row) = u.str("staffRole").takeIf { it.isNotEmpty() }?.let {
        obj("role" to it, "name" to u.str("name"), "storeBId" to u["storeBId"])
    }

    fun orderOut(o: Row): JsonObject = JsonObject(o + ("storeBName" to js(storeName(o.long("storeBId")))))

    /** A package as the catalogue sends it: includes as JSON text, items with theirs. */
    fun packageOut(p: Row): JsonObject {
        fun inc(e: JsonElement?) = if (e is JsonArray) e.toString() else e.text()
        val items = (p["items"] as? JsonArray).orEmpty().map { it as JsonObject }
            .map { JsonObject(it + ("includes" to js(inc(it["includes"])))) }
        return JsonObject(p + mapOf("includes" to js(inc(p["includes"])), "items" to JsonArray(items)))
    }

    /**
     * What the backend does when something happens for a store: one notification in the store feed and one in
     * the common feed of each of the store's logins. Returns the id of the store-feed one.
     */
    fun notifyStore(storeBId: Long, type: String, title: String, content: String, refId: Long?): Long {
        val at = now()
        fun row(vararg extra: Pair<String, Any?>): Row = obj(
            "id" to newId(), "type" to type, "title" to title, "content" to content, "refId" to (refId ?: 0), "read" to 0, "createdAt" to at, *extra,
        ).toMutableMap()
        val storeRow = row("feed" to "store", "storeBId" to storeBId)
        notifications += storeRow
        users.filter { it.long("storeBId") == storeBId }.forEach { u -> notifications += row("feed" to "common", "userId" to u["id"]) }
        return storeRow.long("id")!!
    }

    /** An order arriving from a make-up store (or a customer) for a store, with its notifications. */
    fun addOrder(storeBId: Long, customerName: String, customerPhone: String, packageId: Long?, shootTime: String?, storeAName: String): Long {
        val pkg = packages.firstOrNull { it.long("storeBId") == storeBId && (packageId == null || it.long("id") == packageId) }
            ?: throw Refused("套餐不存在")
        val item = (pkg["items"] as? JsonArray)?.firstOrNull() as? JsonObject
        val loc = (pkg["locations"] as? JsonArray)?.firstOrNull()
        val id = newId()
        val o: Row = obj(
            "id" to id, "orderNo" to orderNo(id), "storeBId" to storeBId, "storeAName" to storeAName, "sourceStoreName" to storeAName,
            "packageId" to pkg["id"], "packageName" to pkg.str("name"), "packageItemId" to item?.get("id"), "packageItemName" to item?.get("name"),
            "customerName" to customerName, "customerPhone" to customerPhone, "customerWechat" to "", "customerBackupPhone" to "",
            "shootTime" to (shootTime ?: "${today.plusDays(1)} 10:00"), "shootLocations" to loc?.let { listOf(it) },
            "amount" to (item?.get("price") ?: pkg["price"]), "payMethod" to "wechat", "status" to "pending_dispatch", "remark" to "", "source" to "store_a",
            "includeItems" to includesOf(item?.get("includes") ?: pkg["includes"]).map { mapOf("name" to it.first, "count" to it.second) },
            "createdAt" to now(),
        ).toMutableMap()
        orders += o
        notifyStore(storeBId, "new_order", "新订单", "$storeAName 提交了新订单 ${o.str("orderNo")}（$customerName）", id)
        return id
    }

    fun orderNo(id: Long) = "B" + today.toString().replace("-", "") + "%04d".format(id % 10000)
}
