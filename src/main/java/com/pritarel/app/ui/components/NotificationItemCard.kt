/*
 * Draws one notification as a rounded white card whose styling and status line depend on its read
 * flag and on which ids are busy. The caller supplies the sets of ids being marked read or
 * deleted, plus a mark-all flag, and the card only checks membership in them. A tap passes the
 * item to onItemClick. A long press stores the item in the shared pendingDelete state, leaving the
 * caller to act on it. The title with an optional unread badge, the optional body and a
 * status-or-time line stack from top to bottom.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
internal fun NotificationItemCard(
    n: NotificationItem,
    readingIds: Set<Long>,
    deletingIds: Set<Long>,
    markingAll: Boolean,
    onItemClick: (NotificationItem) -> Unit,
    pendingDelete: MutableState<NotificationItem?>,
) {
    // Only read == 0 counts as unread; any other value is styled as read.
    val isUnread = n.read == 0
    // Either set alone is enough: an id present only in deletingIds still makes the card loading.
    val loading = n.id in readingIds || n.id in deletingIds
    // When enabled is false, both the tap and the long press are ignored, so a busy row or a
    // mark-all in progress blocks opening and delete requests alike.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.rpx))
                .background(Pal.white)
            .combinedClickable(
                enabled = !loading && !markingAll,
                onClick = { onItemClick(n) },
                // 长按：记下待删除的条目
                onLongClick = { pendingDelete.value = n },
                )
            .padding(28.rpx),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title takes weight(1f), so the badge stays at the right edge.
        Row(verticalAlignment = Alignment.Top) {
            // A blank or whitespace-only title falls back to the generic label.
            Text(
                text = n.title.ifBlank { "通知" },
                color = Pal.ink,
                fontSize = 28.rpxText,
                fontWeight = if (isUnread) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
                lineHeight = 40.rpxText,
            )
            // The top padding on the badge row lines the dot up with the title's first line.
            if (isUnread) {
                Spacer(Modifier.width(16.rpx))
                Row(
                    modifier = Modifier.padding(top = 6.rpx),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.rpx)
                            .background(Pal.badge, CircleShape)
                    )
                    Spacer(Modifier.width(8.rpx))
                    Text(
                        text = "未读",
                        color = Pal.danger,
                        fontSize = 20.rpxText
                    )
                }
            }
        }
        // The body and its spacer are both skipped when the content is blank, so no empty gap
        // appears.
        if (n.content.isNotBlank()) {
            Spacer(Modifier.height(12.rpx))
            Text(
                text = n.content,
                color = Pal.ink55,
                fontSize = 26.rpxText,
                lineHeight = 40.rpxText
            )
        }
        Spacer(Modifier.height(16.rpx))
        Text(
            text = when {
                // The deletion check comes first, so an id in both sets shows the deleting text.
                n.id in deletingIds -> "正在删除…"
                n.id in readingIds -> "正在标记已读…"
                else -> Format.formatDateTime(n.createdAt)
            },
            color = Pal.ink45,
            fontSize = 22.rpxText
        )
    }
}
