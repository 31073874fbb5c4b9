package com.pritarel.app.ui.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Renders one photographer row per index. Tapping the card opens its detail screen, and tapping
 * "移除" asks the view model to remove it.
 */
class BPhotographerItemContent(
    private val items: List<JsonObject>,
    private val nav: AppNavigator,
    private val vm: BPhotographersViewModel,
    private val onToast: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 must be a valid index into items, or this throws.
        val it = items[p2]
        // Missing or unparsable ids fall back to 0
        val id = (it["id"] ?: JsonPrimitive(0)).toString().toLongOrNull() ?: 0L
        // Keyed on nav and id, so a row reused for another item gets a new click action.
        val openDetail = remember(nav, id) { onClick@{
            nav.push(Route.BPhotographerDetail(id))
        } }
        CardBox(Modifier.clickable(onClick = openDetail)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A blank name falls back to the placeholder label.
                    Text(pickStr(it, "name", "photographerName").ifBlank { "摄影师" },
                        color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
                    Text(pickStr(it, "phone", "photographerPhone"),
                        color = Pal.ink45, fontSize = rpxText(24),
                        modifier = Modifier.padding(top = rpx(6)))
                }
                // Keying on id stops a reused row from removing the previous item's id.
                val removeClick = remember(vm, id, onToast) { { vm.remove(id, onToast) } }
                Text("移除", color = Pal.amber, fontSize = rpxText(24),
                    modifier = Modifier
                        .clickable(onClick = removeClick)
                        .padding(rpx(14)))
            }
        }
    }
}
