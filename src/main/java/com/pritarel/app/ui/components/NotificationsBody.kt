package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.data.model.TodoItem
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
fun NotificationsBody(
    list: List<NotificationItem>,
    onAllRead: () -> Unit,
    onItemClick: (NotificationItem) -> Unit,
    role: String = "",
    todoItems: List<TodoItem> = emptyList(),
    onTodoAction: ((TodoItem) -> Unit)? = null,
    loading: Boolean = false,
    error: String? = null,
    onRefresh: () -> Unit = {},
    markingAll: Boolean = false,
    readingIds: Set<Long> = emptySet(),
    onDelete: ((NotificationItem) -> Unit)? = null,
    deletingIds: Set<Long> = emptySet(),
) {
    // Counts raw items, not grouped entries, so a group with three unread members adds 3 here but
    // only 1 to a chip badge.
    val unreadCount = list.count { it.read == 0 }

    // The chip list depends only on role, so it is rebuilt only when role changes.
    val tabs = remember(role) { notificationTabs(role) }
    var selectedCategory by remember {
        mutableStateOf(if (todoItems.isNotEmpty()) NotifyCategory.TODO else NotifyCategory.ALL)
    }
    // Item waiting for confirmation in the dialog at the bottom; while it is null, no dialog is
    // shown.
    var pendingDelete by remember { mutableStateOf<NotificationItem?>(null) }
    // Key of the single row whose delete button is showing. Swiping another row overwrites it, so
    // at most one row is open at a time.
    var swipedKey by remember { mutableStateOf<String?>(null) }
    // Only one group is expanded at a time (see ExpandToggle).
    val expandedKey = remember { mutableStateOf<String?>(null) }
    // The list keeps its position by item key, so a chip change would otherwise open mid-list.
    val listState = rememberLazyListState()
    // Runs on first composition and on every chip change, moving the list back to index 0.
    LaunchedEffect(selectedCategory) { scrollToIndex(listState, 0) }

    // Rebuilt only when list changes. Example: [A(refId 5), B(id 7, no refId), C(refId 5)] becomes
    // entry "g5" holding [A, C] with A shown, followed by entry "s7" holding [B].
    val entries = remember(list) {
        buildList<MsgEntry> {
            // The first pass collects every item per positive refId. Entry order comes from the
            // second pass, so each group sits where its first member appears.
            val groups = linkedMapOf<Long, MutableList<NotificationItem>>()
            list.forEach { item ->
                val ref = item.refId ?: 0L
                // A null, zero or negative refId is treated as 0, and the item stays a standalone
                // row.
                if (ref > 0) groups.getOrPut(ref) { mutableListOf() }.add(item)
            }
            val seen = mutableSetOf<String>()
            for (item in list) {
                val ref = item.refId ?: 0L
                if (ref > 0) {
                    val key = "g$ref"
                    // Later members of a group that was already emitted are skipped, so each group
                    // produces one entry.
                    if (key in seen) continue
                    seen.add(key)
                    // The first pass added every positive ref, so this lookup always succeeds; the
                    // continue only satisfies the nullable map access.
                    val items = groups[ref] ?: continue
                    // The displayed item is the group's first member in the caller's list order,
                    // and the whole group goes along for expansion.
                    add(MsgEntry(key, ref, items.first(), items))
                } else {
                    // The "g" and "s" prefixes keep a refId and an item id with the same number
                    // apart. A repeated item id yields only one row, built from its first
                    // occurrence.
                    val key = "s${item.id}"
                    if (key !in seen) {
                        seen.add(key)
                        add(MsgEntry(key, 0L, item, listOf(item)))
                    }
                }
            }
        }
    }

    val filteredEntries = remember(entries, selectedCategory) {
        entries.filter { entry ->
            when (selectedCategory) {
                NotifyCategory.TODO -> false
                NotifyCategory.ALL -> true
                else -> entry.latest.category() == selectedCategory
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(28), vertical = rpx(12)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("站内通知", color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(rpx(6)))
                Text(
                    text = when {
                        selectedCategory == NotifyCategory.TODO -> {
                            if (todoItems.isEmpty()) "暂无待办" else "${todoItems.size} 项待处理"
                        }
                        loading -> "正在更新消息…"
                        error != null -> if (list.isEmpty()) "消息暂时无法加载" else "更新失败，保留上次消息"
                        unreadCount > 0 -> "$unreadCount 条未读消息"
                        list.isEmpty() -> "订单与服务动态会在这里提醒你"
                        else -> "消息已全部读完"
                    },
                    color = Pal.ink55,
                    fontSize = rpxText(24),
                )
            }
            // The button stays visible while markingAll is set, even once unreadCount reaches 0,
            // so the in-progress label does not disappear during the request.
            if (unreadCount > 0 || markingAll) {
                Spacer(modifier = Modifier.width(rpx(12)))
                // Disabled while marking all or while any single item is still in readingIds; the
                // label colour follows the same condition.
                TextButton(
                    onClick = onAllRead,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !markingAll && readingIds.isEmpty(),
                ) {
                    Text(
                        text = if (markingAll) "标记中…" else "全部已读",
                        color = if (!markingAll && readingIds.isEmpty()) Pal.ink else Pal.ink45,
                        fontSize = rpxText(24),
                    )
                }
            }
        }

        // Categories
        if (list.isNotEmpty() || todoItems.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = rpx(24), vertical = rpx(4)),
                horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                verticalAlignment = Alignment.Top,
            ) {
                for (cat in tabs) {
                    val count = if (cat == NotifyCategory.TODO) {
                        todoItems.size
                    } else {
                        entries.count { e ->
                            e.hasUnread && (
                                cat == NotifyCategory.ALL ||
                                    e.latest.category() == cat
                                )
                        }
                    }
                    val on = selectedCategory == cat
                    // Tapping a chip only changes selectedCategory; the scroll reset and the
                    // filtering follow from that.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(rpx(999)))
                            .background(if (on) Pal.tabChipOnBg else Pal.white)
                            .border(rpx(1), if (on) Pal.tabActive else Pal.ink14, RoundedCornerShape(rpx(999)))
                            .clickable { selectedCategory = cat }
                            .padding(horizontal = rpx(26), vertical = rpx(12)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(cat.label, color = if (on) Pal.tabChipOnFg else Pal.ink60, fontSize = rpxText(24))
                        if (count > 0) {
                            Spacer(modifier = Modifier.width(rpx(8)))
                            MsgBadge(count)
                        }
                    }
                }
            }
        }

        // The refresh spinner shows only when old data is on screen. A first load with an empty
        // list uses the loading text item below instead.
        PullToRefreshBox(
            isRefreshing = loading && list.isNotEmpty(),
            // Ignore pulls while a load is already running
            onRefresh = { if (!loading) onRefresh() },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = rpx(24), vertical = rpx(12)),
                verticalArrangement = Arrangement.spacedBy(rpx(16)),
            ) {
                // Error / retry
                if (error != null) {
                    // The error card sits above everything else, even when stale messages are
                    // still listed. Retry calls onRefresh directly and is disabled while loading.
                    item(key = "load-error") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Pal.white, RoundedCornerShape(rpx(24)))
                                .padding(rpx(24)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(error, color = Pal.danger, fontSize = rpxText(26))
                            TextButton(
                                onClick = onRefresh,
                                modifier = Modifier.heightIn(min = 48.dp),
                                enabled = !loading,
                            ) { Text("重试") }
                        }
                    }
                }

                // Todo items
                if (todoItems.isNotEmpty() && (selectedCategory == NotifyCategory.TODO || selectedCategory == NotifyCategory.ALL)) {
                    item(key = "todo-title") {
                        Text("待办（${todoItems.size}）", color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = rpx(4)))
                    }
                    items(todoItems.size, key = { "todo-${todoItems[it].key}" }) { idx ->
                        TodoCard(todoItems[idx]) { onTodoAction?.invoke(todoItems[idx]) }
                    }
                }

                // Empty / loading states
                if (selectedCategory == NotifyCategory.TODO) {
                    if (todoItems.isEmpty()) {
                        item(key = "empty-todo") { Text("暂无待办", color = Pal.ink55, fontSize = rpxText(24)) }
                    }
                } else {
                    // The order matters. A first load shows loading, an empty list without an
                    // error shows empty, and a non-empty list whose chip filters out everything
                    // shows the per-category empty text. An empty list with an error shows only
                    // the error card.
                    if (loading && list.isEmpty()) {
                        item(key = "loading") { Text("正在加载…", color = Pal.ink55, fontSize = rpxText(24)) }
                    } else if (list.isEmpty() && error == null) {
                        item(key = "empty") { Text("暂无消息", color = Pal.ink55, fontSize = rpxText(24)) }
                    } else if (list.isNotEmpty() && filteredEntries.isEmpty()) {
                        item(key = "empty-cat") { Text("该分类暂无消息", color = Pal.ink55, fontSize = rpxText(24)) }
                    }
                }

                // Rows are keyed by entry key, the same key stored in swipedKey and expandedKey,
                // so swipe and expansion follow the entry when the list changes.
                items(filteredEntries.size, key = { filteredEntries[it].key }) { idx ->
                    val entry = filteredEntries[idx]
                    val expanded = expandedKey.value == entry.key
                    // Deletion is sent through pendingDelete rather than straight to onDelete, so
                    // swipe and long press both end in the confirmation dialog. Tapping a group
                    // row reports only its displayed item.
                    MsgRow(
                        item = entry.latest,
                        groupItems = entry.group,
                        readingIds = readingIds,
                        deletingIds = deletingIds,
                        markingAll = markingAll,
                        swiped = swipedKey == entry.key,
                        onSwipedChange = { swipedKey = if (it) entry.key else null },
                        onDelete = if (onDelete != null) { { pendingDelete = it } } else null,
                        onClick = { onItemClick(entry.latest) },
                        expanded = expanded,
                        onToggleExpand = ExpandToggle(expanded, entry, expandedKey),
                    )
                }
                // The swipe hint is shown only when rows are present and deletion is enabled.
                if (filteredEntries.isNotEmpty() && onDelete != null) {
                    item(key = "delete-hint") { Text("左滑可删除", color = Pal.ink45, fontSize = rpxText(22)) }
                }
            }
        }
    }

    // Confirm clears pendingDelete before calling onDelete. Dismiss and cancel only clear it, so
    // nothing is deleted.
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { pendingDelete = null; onDelete?.invoke(item) }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除消息") },
            text = { Text("确定删除该消息吗？") },
        )
    }
}

// ─── Todo card ──────────────────────────────────────────────────────────────

@Composable
fun TodoCard(item: TodoItem, onClick: () -> Unit) {
    // The whole card is the click target; the caller decides what the action does.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rpx(24)))
            .background(Pal.white)
            .clickable(onClick = onClick)
            .padding(rpx(28)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.title.ifBlank { "待办" },
                color = Pal.ink,
                fontSize = rpxText(28),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Blank titles and action labels fall back to fixed text.
            Text("${item.actionLabel.ifBlank { "去处理" }} ›", color = Pal.teal, fontSize = rpxText(24))
        }
        if (item.content.isNotBlank()) {
            Spacer(modifier = Modifier.height(rpx(10)))
            Text(item.content, color = Pal.ink55, fontSize = rpxText(25), lineHeight = rpxText(38))
        }
        Spacer(modifier = Modifier.height(rpx(12)))
        Text(
            buildString {
                if (item.customerName.isNotBlank()) append("${item.customerName} · ")
                if (item.orderNo.isNotBlank()) append("${item.orderNo} · ")
                append(Format.formatDateTime(item.createdAt))
            },
            color = Pal.ink45,
            fontSize = rpxText(22),
        )
    }
}

// ─── Message row ────────────────────────────────────────────────────────────

/**
 * 一行消息（单条，或同 refId 的一组，显示组内第一条）：左滑露出"删除"，点卡片收回；
 * 长按同样进入删除确认。组可展开查看其余消息。正在标记已读 / 删除或全部标记中时卡片不可点。
 */
@Composable
fun MsgRow(
    item: NotificationItem,
    groupItems: List<NotificationItem>,
    readingIds: Set<Long>,
    deletingIds: Set<Long>,
    markingAll: Boolean,
    swiped: Boolean,
    onSwipedChange: (Boolean) -> Unit,
    onDelete: ((NotificationItem) -> Unit)?,
    onClick: () -> Unit,
    expanded: Boolean = false,
    onToggleExpand: () -> Unit = {},
) {
    // The pointerInput block restarts only when onDelete switches between null and non-null, so it
    // reads the callback through this state to always call the latest onSwipedChange.
    val swipe by rememberUpdatedState(onSwipedChange)
    // NotificationItemCard stages a long-pressed item here; it goes on to the same confirmation.
    val longPressed = remember { mutableStateOf<NotificationItem?>(null) }
    // The slot is cleared before onDelete is called. Setting the same item again after that is a
    // real state change, so a repeated long press on the same item fires again.
    LaunchedEffect(longPressed.value) {
        longPressed.value?.let { n -> longPressed.value = null; onDelete?.invoke(n) }
    }
    Row(
        Modifier.fillMaxWidth().pointerInput(onDelete != null) {
            if (onDelete == null) return@pointerInput
            // Drag distance is summed per gesture and judged only when the gesture ends. Below
            // −40dp (leftward) it reveals, above +40dp it hides, and anything between, such as
            // −30dp, leaves the state unchanged.
            var drag = 0f
            detectHorizontalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = { if (drag < -40.dp.toPx()) swipe(true) else if (drag > 40.dp.toPx()) swipe(false) },
            ) { _, d -> drag += d }
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // While the delete button is showing, a tap only closes it instead of opening the
            // item.
            NotificationItemCard(item, readingIds, deletingIds, markingAll, { if (swiped) swipe(false) else onClick() }, longPressed)
            // The expand toggle appears only for groups with more than one member.
            if (groupItems.size > 1) {
                Text(
                    if (expanded) "收起" else "共 ${groupItems.size} 条相关消息，展开 ›",
                    color = Pal.ink45,
                    fontSize = rpxText(22),
                    modifier = Modifier.clickable(onClick = onToggleExpand).padding(horizontal = rpx(28), vertical = rpx(10)),
                )
                if (expanded) {
                    // The displayed item is filtered out by id, so the expanded list shows only
                    // the other members with their title (or a fallback) and time.
                    groupItems.filter { it.id != item.id }.forEach { n ->
                        Text(
                            "${n.title.ifBlank { "通知" }} · ${Format.formatDateTime(n.createdAt)}",
                            color = Pal.ink55,
                            fontSize = rpxText(22),
                            modifier = Modifier.padding(horizontal = rpx(28), vertical = rpx(6)),
                        )
                    }
                }
            }
        }
        // Tapping delete first closes the swipe and then calls onDelete, which in
        // NotificationsBody only stages the item for confirmation.
        if (swiped && onDelete != null) {
            Spacer(modifier = Modifier.width(rpx(16)))
            Text(
                "删除",
                color = Pal.white,
                fontSize = rpxText(26),
                modifier = Modifier
                    .clip(RoundedCornerShape(rpx(24)))
                    .background(Pal.danger)
                    .clickable { swipe(false); onDelete(item) }
                    .padding(horizontal = rpx(32), vertical = rpx(40)),
            )
        }
    }
}

/**
 * Captures whether its entry was expanded at composition time. Invoking it collapses that entry,
 * or makes it the sole expanded key, which also closes any other group.
 */
private class ExpandToggle(
    private val expanded: Boolean,
    private val e: MsgEntry,
    private val expandedKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedKey.value = if (expanded) null else e.key
    }
}
