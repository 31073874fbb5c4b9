/*
 * Renders three store-side pages: a partner photographer list with an add dialog and a remove
 * action, a review list with a reply dialog, and a notifications page. Each screen gets a keyed
 * view model, collects its state flow, starts a load on entry and hands user actions to the view
 * model with a toast callback for reporting results. Server rows arrive as loose JsonObject
 * values, read through pickStr, which tries alternate field names in order. Dialog visibility and
 * draft text live in remember inside each screen, while lists, loading flags and in-flight ids
 * come from view model state.
 */
package com.pritarel.app.ui.store

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.data.model.TodoItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.NotificationsBody
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * B端通用二级页：摄影师合作、评价管理、消息。
 * DTO 用 JsonObject 宽容解析。
 */

private val B_IMPORTANT_TYPES = setOf("new_order", "reshoot_apply", "refund_apply")

// ─────────────────────────────  摄影师合作  ─────────────────────────────

private fun pickStr(o: JsonObject, vararg keys: String): String {
    // Keys are tried in the order given, and the first usable value wins, e.g.
    // {"name":null,"photographerName":"Li"} with keys ("name","photographerName") yields "Li";
    // objects and arrays fail the JsonPrimitive cast and are skipped.
    for (k in keys) {
        val v = (o[k] as? JsonPrimitive)?.content
        // A JSON null is a JsonPrimitive whose content is the text "null", so this check rejects
        // it together with a literal "null" string; if no key passes, the caller gets "" and
        // usually substitutes its own placeholder through ifBlank.
        if (!v.isNullOrBlank() && v != "null") return v
    }
    return ""
}

/**
 * Photographer list screen; the list comes from the view model, and the add dialog's draft fields
 * are local state that only reach the view model when the form passes validation.
 */
@Composable
fun BPhotographersScreen(entryUid: Long) {
    // The key includes entryUid, so each entry uid gets its own view model instance and state
    // instead of sharing one across entries.
    val vm: BPhotographersViewModel = viewModel(key = "b-photographers-$entryUid")
    val s by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    val context = LocalContext.current
    // Draft name and phone are not cleared on cancel or dismiss, so reopening the dialog shows
    // what was typed before; only a successful submit resets them.
    var showDialog by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    // Keyed on Unit, so load runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "摄影师合作", showBack = true, onBack = { nav.pop() }, false) {
        Box(Modifier.padding(horizontal = rpx(28), vertical = rpx(12))) {
            Text(
                "＋ 添加合作摄影师",
                color = Pal.onBrand,
                fontSize = rpxText(26),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(Pal.brand, RoundedCornerShape(rpx(999)))
                    .clickable { showDialog = true }
                    .padding(horizontal = rpx(32), vertical = rpx(16))
            )
        }
        when {
            // The loading check comes first, so an empty list during a fetch shows the loading
            // hint rather than the empty-state hint.
            s.loading -> EmptyHint("加载中...")
            s.list.isEmpty() -> EmptyHint("暂无合作摄影师，点上方按钮添加")
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = rpx(28)),
                verticalArrangement = Arrangement.spacedBy(rpx(20))
            ) {
                // Rows are keyed by position: two equal entries would share a hashCode, and
                // Compose requires every key in a lazy list to be unique.
                items(s.list) { p ->
                    PhotographerItem(p, nav, vm, toast)
                }
                item { PhotographerListFooter() }
            }
        }
    }

    if (showDialog) {
        Dialog(onDismissRequest = { showDialog = false }) {
            Column(
                Modifier
                    .background(Pal.white, RoundedCornerShape(rpx(24)))
                    .padding(rpx(36))
            ) {
                Text("添加合作摄影师", color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                // Input is cut to 20 characters as it is typed, so a longer paste keeps only its
                // first 20.
                BasicTextField(
                    value = name, onValueChange = { name = it.take(20) },
                    textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)),
                    cursorBrush = SolidColor(Pal.ink),
                    modifier = Modifier.fillMaxWidth().padding(top = rpx(20))
                        .background(Pal.paper, RoundedCornerShape(rpx(16))).padding(rpx(20)),
                    decorationBox = { inner ->
                        Column {
                            if (name.isEmpty()) Text("摄影师姓名", color = Pal.ink30, fontSize = rpxText(26))
                            inner()
                        }
                    }
                )
                // Non-digits are stripped before truncating, e.g. a pasted "138-0013-8000" becomes
                // "13800138000", which is exactly the 11 digits the submit check needs.
                BasicTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)),
                    cursorBrush = SolidColor(Pal.ink),
                    modifier = Modifier.fillMaxWidth().padding(top = rpx(16))
                        .background(Pal.paper, RoundedCornerShape(rpx(16))).padding(rpx(20)),
                    decorationBox = { inner ->
                        Column {
                            if (phone.isEmpty()) Text("手机号", color = Pal.ink30, fontSize = rpxText(26))
                            inner()
                        }
                    }
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = rpx(24)),
                    horizontalArrangement = Arrangement.End
                ) {
                    Text("取消", color = Pal.ink45, fontSize = rpxText(26),
                        modifier = Modifier.clickable { showDialog = false }.padding(horizontal = rpx(24), vertical = rpx(12)))
                    Text(
                        "添加", color = Pal.onBrand, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .background(Pal.brand, RoundedCornerShape(rpx(12)))
                            .clickable {
                                // The name must be non-blank and the phone exactly 11 digits;
                                // because the field already keeps only digits, a length check is
                                // enough here.
                                if (name.isBlank() || phone.length != 11) {
                                    toast("请填写姓名与正确手机号"); return@clickable
                                }
                                // The dialog closes and the drafts reset right after the call,
                                // without waiting for the outcome; success or failure is reported
                                // later through the toast callback.
                                vm.add(name, phone, toast)
                                showDialog = false; name = ""; phone = ""
                            }
                            .padding(horizontal = rpx(28), vertical = rpx(12))
                    )
                }
            }
        }
    }
}

/**
 * One photographer row. Tapping the card opens its detail screen, and tapping "移除" asks the view
 * model to remove it.
 */
@Composable
private fun PhotographerItem(photographer: JsonObject, nav: AppNavigator, vm: BPhotographersViewModel, onToast: (String) -> Unit) {
    // Missing or unparsable ids fall back to 0
    val id = (photographer["id"] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L
    // The id is read from the JSON text of the element, so a numeric id of 42 gives 42L, and the
    // detail route receives that value even when it falls back to 0.
    CardBox(Modifier.clickable { nav.push(Route.BPhotographerDetail(id)) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Name and phone each try a primary key and then an alternate; a missing name
                // shows the generic label, while a missing phone leaves an empty line.
                Text(pickStr(photographer, "name", "photographerName").ifBlank { "摄影师" },
                    color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
                Text(pickStr(photographer, "phone", "photographerPhone"),
                    color = Pal.ink45, fontSize = rpxText(24),
                    modifier = Modifier.padding(top = rpx(6)))
            }
            // Removal happens straight from the view model with no confirmation step, and the
            // result is reported through onToast.
            Text("移除", color = Pal.amber, fontSize = rpxText(24),
                modifier = Modifier
                    .clickable { vm.remove(id, onToast) }
                    .padding(rpx(14)))
        }
    }
}

// 列表底部留白
@Composable
private fun PhotographerListFooter() = Spacer(Modifier.height(rpx(40)))

// ─────────────────────────────  评价管理  ─────────────────────────────

@Composable
fun BReviewsScreen(entryUid: Long) {
    // As with the photographer page, the entryUid in the key keeps review state separate for each
    // entry.
    val vm: BReviewsViewModel = viewModel(key = "b-reviews-$entryUid")
    val s by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    val context = LocalContext.current
    // A non-null value both shows the reply dialog and names the review being answered, so one
    // variable serves as visibility flag and target.
    var replyTo by remember { mutableStateOf<Long?>(null) }
    var replyText by remember { mutableStateOf("") }
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "评价管理", showBack = true, onBack = { nav.pop() }, false) {
        when {
            s.loading -> EmptyHint("加载中...")
            s.list.isEmpty() -> EmptyHint("暂无评价")
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = rpx(28)),
                verticalArrangement = Arrangement.spacedBy(rpx(20))
            ) {
                // The row reports its review id upward, and setting replyTo here is what opens the
                // dialog.
                items(s.list) { r ->
                    ReviewItem(r) { replyTo = it }
                }
                item { ReviewListFooter() }
            }
        }
    }

    if (replyTo != null) {
        Dialog(onDismissRequest = { replyTo = null }) {
            Column(
                Modifier
                    .background(Pal.white, RoundedCornerShape(rpx(24)))
                    .padding(rpx(36))
            ) {
                Text("回复评价", color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                Box(Modifier.fillMaxWidth().padding(top = rpx(20)).background(Pal.paper, RoundedCornerShape(rpx(16))).padding(rpx(20))) {
                    // Replies are capped at 100 characters; the draft is kept when the dialog is
                    // cancelled, so it carries over to the next review opened.
                    BasicTextField(
                        value = replyText, onValueChange = { replyText = it.take(100) },
                        textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)),
                        cursorBrush = SolidColor(Pal.ink),
                        decorationBox = { inner ->
                            if (replyText.isEmpty()) Text("写下你的回复", color = Pal.ink30, fontSize = rpxText(26))
                            inner()
                        }
                    )
                }
                Row(Modifier.fillMaxWidth().padding(top = rpx(24)), horizontalArrangement = Arrangement.End) {
                    Text("取消", color = Pal.ink45, fontSize = rpxText(26),
                        modifier = Modifier.clickable { replyTo = null }.padding(horizontal = rpx(24), vertical = rpx(12)))
                    Text("发送", color = Pal.onBrand, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.background(Pal.brand, RoundedCornerShape(rpx(12)))
                            .clickable {
                                // The id is captured before replyTo is cleared on the next line,
                                // so the send still knows its target after the dialog closes.
                                val rid = replyTo ?: return@clickable
                                // The text goes to the view model as typed, and the draft is reset
                                // right after sending.
                                replyTo = null; vm.reply(rid, replyText, toast); replyText = ""
                            }
                            .padding(horizontal = rpx(28), vertical = rpx(12)))
                }
            }
        }
    }
}

/**
 * One review card; tapping reply hands its id to onReply.
 */
@Composable
private fun ReviewItem(r: JsonObject, onReply: (Long) -> Unit) {
    // 缺少或无法解析的 id 记为 0
    val rid = (r["id"] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L; val reply = pickStr(r, "reply", "merchantReply")
    // The reviewer name, score, content, reply and time each read from a fixed list of alternate
    // keys, with a placeholder when all of them are blank.
    CardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pickStr(r, "customerName", "storeAName").ifBlank { "顾客评价" }, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Score is shown as text after a star, e.g. 4.5 shows "★4.5", and a missing score
            // shows "★-".
            Text("★${pickStr(r, "score", "rating").ifBlank { "-" }}", color = Pal.amber, fontSize = rpxText(26))
        }
        Text(pickStr(r, "content", "comment").ifBlank { "（无文字内容）" }, color = Pal.ink65, fontSize = rpxText(26), modifier = Modifier.padding(top = rpx(10)))
        // The reply link only appears while no reply exists under "reply" or "merchantReply"; once
        // one exists, it is shown read-only instead.
        if (reply.isNotBlank()) {
            Text("商家回复：$reply", color = Pal.ink45, fontSize = rpxText(24),
                modifier = Modifier.padding(top = rpx(12)).background(Pal.paper, RoundedCornerShape(rpx(12))).padding(rpx(16)))
        } else {
            // A review whose id is missing or unparseable replies to 0.
            Text("回复", color = Pal.amber, fontSize = rpxText(24), modifier = Modifier.clickable { onReply(rid) }.padding(top = rpx(12)))
        }
        // Keeps the first 16 characters, so a timestamp shaped like yyyy-MM-ddTHH:mm:ss is cut to
        // minutes; a shorter or missing value is shown as it is.
        Text(pickStr(r, "createdAt").take(16), color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
    }
}

@Composable
private fun ReviewListFooter() = Spacer(Modifier.height(rpx(40)))

// ─────────────────────────────  消息  ─────────────────────────────

@Composable
fun BMessagesScreen() {
    // The session is collected as state so that a change of generation recomposes this screen with
    // a new key.
    val session by ServiceLocator.session.state.collectAsState()
    // Keying on session.generation gives a new view model when the generation changes, which drops
    // notification state built under the old one.
    val vm: BMessagesViewModel = viewModel(key = "b-messages-${session.generation}")
    val s by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    val staffRole = session.staffRole
    val context = LocalContext.current
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    var todos by remember { mutableStateOf<List<TodoItem>>(emptyList()) }

    LaunchedEffect(vm) {
        vm.load()
        todos = runCatching { ServiceLocator.commonApi.todos(true).items }.getOrDefault(emptyList())
    }

    // The item is marked read on every tap, but navigation only happens for a positive refId and a
    // staffRole that passes neither BRole check; a null refId becomes 0 and so only marks the item
    // read.
    val onNotificationClick: (NotificationItem) -> Unit = { n ->
        vm.readOne(n.id)
        val refId = n.refId ?: 0L
        if (!BRole.isRetoucher(staffRole) && !BRole.isFinance(staffRole) && refId > 0) {
            nav.push(Route.BOrderDetail(refId))
        }
    }

    PageScaffold(
        title = "消息",
        showBack = false,
        onBack = null,
        false,
        actions = { MessagesActions() },
        { StoreBTabBar(Route.BMessages) },
        true
    ) {
        NotificationsBody(
            list = s.list,
            onAllRead = { vm.readAll(toast) },
            onItemClick = onNotificationClick,
            role = "B",
            todoItems = todos,
            onTodoAction = { t ->
                if (t.refId > 0 && !BRole.isRetoucher(staffRole) && !BRole.isFinance(staffRole)) {
                    nav.push(Route.BOrderDetail(t.refId))
                }
            },
            loading = s.loading,
            onRefresh = { vm.load() },
            markingAll = s.markingAll,
            readingIds = s.readingIds,
            onDelete = { vm.delete(it, toast) },
            deletingIds = s.deletingIds
        )
    }
}

// 消息页顶栏右侧：「全部已读」在 NotificationsBody 内，语音播报开关在「我的」页，这里不另放按钮
@Composable
private fun MessagesActions() {}

/**
 * Section title with an unread badge; the count is only shown when it is above zero, so 0 or a
 * negative value shows the title alone.
 */
@Composable
private fun GroupHeader(title: String, unread: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
        if (unread > 0) {
            Spacer(Modifier.width(rpx(12)))
            Text("${unread} 条未读", color = Pal.danger, fontSize = rpxText(22))
        }
    }
    Spacer(Modifier.height(rpx(4)))
}

/**
 * Renders a raw notification object directly and reports both its id and refId to onClick, with 0
 * for either one that is missing.
 */
@Composable
private fun MessageCard(obj: JsonObject, onClick: (Long, Long) -> Unit) {
    val id = (obj["id"] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L
    val refId = (obj["refId"] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L
    // Only the text "true" counts as read here, so a numeric 1 in "read" shows the item as unread,
    // unlike toNotificationItem.
    val read = pickStr(obj, "read", "isRead") == "true"
    CardBox(modifier = Modifier.clickable { onClick(id, refId) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed-width box keeps the title aligned whether or not the 14dp unread dot is
            // drawn.
            Box(Modifier.width(rpx(20))) {
                if (!read) {
                    Box(Modifier.height(14.dp).width(14.dp).background(Pal.danger, CircleShape))
                }
            }
            Text(
                pickStr(obj, "title").ifBlank { "通知" },
                color = if (read) Pal.ink45 else Pal.ink,
                fontSize = rpxText(28),
                fontWeight = if (read) FontWeight.Normal else FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
        }
        Text(
            pickStr(obj, "content", "body", "message"),
            color = Pal.ink65, fontSize = rpxText(24),
            modifier = Modifier.padding(top = rpx(8))
        )
        Text(
            pickStr(obj, "createdAt").take(16),
            color = Pal.ink45, fontSize = rpxText(22),
            modifier = Modifier.padding(top = rpx(8))
        )
    }
}

/**
 * Turns a loose server object into a NotificationItem, filling any missing or unparseable field
 * with an empty string, 0 or null instead of failing.
 */
internal fun JsonObject.toNotificationItem(): NotificationItem {
    // Uses the primitive's content, so a string id "42" and a numeric id 42 both parse to 42L; a
    // non-primitive gives "".
    fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content.orEmpty()
    // "isRead" is only consulted when "read" is absent entirely; a "read" key present with a null
    // value still wins.
    val readRaw = this["read"] ?: this["isRead"]
    // A quoted value counts as read only if it is "true", so "1" as a string maps to 0.
    val read = when {
        readRaw is JsonPrimitive && readRaw.isString -> if (readRaw.content == "true") 1 else 0
        // Unquoted values count as read for true or any non-zero integer, e.g. 1 or -1 give 1,
        // while 0, false and null give 0.
        readRaw is JsonPrimitive -> if (readRaw.content == "true" || (readRaw.content.toIntOrNull() ?: 0) != 0) 1 else 0
        else -> 0
    }
    // Zero, negative or unparseable refIds become null, which is what lets taps on the messages
    // page skip navigation for them.
    val rawRefId = str("refId").toLongOrNull() ?: 0L
    return NotificationItem(
        id = str("id").toLongOrNull() ?: 0L,
        type = str("type"),
        title = str("title"),
        content = str("content"),
        refId = if (rawRefId > 0L) rawRefId else null,
        read = read,
        createdAt = str("createdAt")
    )
}
