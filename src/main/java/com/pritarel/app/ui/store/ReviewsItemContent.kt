package com.pritarel.app.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Renders the review at index as a card; tapping reply stores its id in replyTarget.
 */
class ReviewsItemContent(
    private val items: List<JsonObject>,
    private val replyTarget: MutableState<Long?>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // 缺少或无法解析的 id 记为 0
        val r = items[index]; val rid = (r["id"] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L; val reply = r.pickStr("reply", "merchantReply")
        CardBox {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.pickStr("customerName", "storeAName").ifBlank { "顾客评价" }, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // A missing or blank score shows as ★-.
                Text("★${r.pickStr("score", "rating").ifBlank { "-" }}", color = Pal.amber, fontSize = rpxText(26))
            }
            Text(r.pickStr("content", "comment").ifBlank { "（无文字内容）" }, color = Pal.ink65, fontSize = rpxText(26), modifier = Modifier.padding(top = rpx(10)))
            // Reviews with a reply show it read-only; only unreplied ones offer the reply action.
            if (reply.isNotBlank()) {
                Text("商家回复：$reply", color = Pal.ink45, fontSize = rpxText(24),
                    modifier = Modifier.padding(top = rpx(12)).background(Pal.paper, RoundedCornerShape(rpx(12))).padding(rpx(16)))
            } else {
                // A review whose id is missing or unparseable sets replyTarget to 0, not null.
                Text("回复", color = Pal.amber, fontSize = rpxText(24), modifier = Modifier.clickable { replyTarget.value = rid }.padding(top = rpx(12)))
            }
            // Keeps at most the first 16 characters of createdAt; shorter strings show whole.
            Text(r.pickStr("createdAt").take(16), color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
        }
    }
}
