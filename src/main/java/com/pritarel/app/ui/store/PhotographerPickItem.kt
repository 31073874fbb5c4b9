package com.pritarel.app.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.serialization.json.JsonObject

// Row content for one photographer in the pick dialog's lazy list.
class PhotographerPickItem(private val items: List<JsonObject>,
                           private val selectedId: Long,
                           private val onSelect: (Long) -> Unit) {
    /**
     * Index must be within items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
          val it = items[index]
          val pid = pickLong(it, "id")
          // This one flag drives both the row background and the radio dot, so they always agree.
          val selected = pid == selectedId
          Row(
            Modifier
              .fillMaxWidth()
              .background(if (selected) Pal.white else Pal.paper, RoundedCornerShape(rpx(16)))
              .clickable { onSelect(pid) }
              .padding(rpx(24), rpx(20)),
            verticalAlignment = Alignment.CenterVertically
          ) {
            RemoteImage(url = pickStr2(it, "avatar"), size = rpx(72), shape = CircleShape)
            Spacer(Modifier.width(rpx(20)))
            Column(Modifier.weight(1f)) {
              // A blank name falls back to a placeholder, and the phone is always appended in
              // full-width parentheses, even when empty.
              Text(
                (pickStr2(it, "name").ifBlank { "未命名" }) + "（" + pickStr2(it, "phone") + "）",
                fontSize = rpxText(26), color = Pal.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis
              )
              // onDuty is read twice, once for the label and once for its colour, so both must
              // stay on the same key.
              Text(
                if (pickBool(it, "onDuty")) "· 接单中" else "· 已暂停接单",
                fontSize = rpxText(22),
                color = if (pickBool(it, "onDuty")) Pal.teal else Pal.ink45
              )
            }
            // Radio-style marker: brand fill with a paper centre dot when selected, plain white
            // otherwise.
            Box(
              Modifier
                .size(rpx(32))
                .background(if (selected) Pal.brand else Pal.white, CircleShape)
            ) {
              if (selected) Box(Modifier.size(rpx(14)).align(Alignment.Center).background(Pal.paper, CircleShape))
            }
          }
    }
}
