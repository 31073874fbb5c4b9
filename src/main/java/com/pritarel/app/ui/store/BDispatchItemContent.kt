package com.pritarel.app.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/** 单条待派列表项，闭包 [items] 与 [vmInlined]；点击卡片或按钮均打开摄影师选择。 */
class BDispatchItemContent(
    private val items: List<OrderItem>,
    private val vmInlined: BDispatchViewModel,
) {
    /**
     * Renders one row; index must lie within items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val o: OrderItem = items[index]
        // The card and the button both call openPicker with the same id, so either tap opens the
        // picker for this order.
        CardBox(Modifier.clickable { vmInlined.openPicker(o.id) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the order number take the free width and keeps the badge at the
                // right edge.
                Text(
                    o.orderNo,
                    fontSize = rpxText(24),
                    color = Pal.ink45,
                    modifier = Modifier.weight(1.0f),
                )
                // A radius of rpx(999) is far more than half the badge height, so the corners
                // round into a pill.
                Text(
                    "待派单",
                    fontSize = rpxText(22),
                    color = Pal.ink65,
                    modifier = Modifier
                        .background(Pal.paper, RoundedCornerShape(rpx(999)))
                        .padding(horizontal = rpx(18), vertical = rpx(8)),
                )
            }
            // Empty or whitespace-only package names fall back to the default label.
            Text(
                o.packageName.ifBlank { "拍摄套餐" },
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                color = Pal.ink,
                modifier = Modifier.padding(top = rpx(14)),
            )
            // The full-width space stays between the parts even when the name or phone is empty.
            Text(
                "顾客：" + o.customerName + "　" + o.customerPhone,
                fontSize = rpxText(24),
                color = Pal.ink65,
                modifier = Modifier.padding(top = rpx(10)),
            )
            Text(
                "拍摄：" + o.shootTime,
                fontSize = rpxText(24),
                color = Pal.ink65,
                modifier = Modifier.padding(top = rpx(6)),
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(14)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "¥" + Format.money(o.amount),
                    fontSize = rpxText(30),
                    fontWeight = FontWeight.SemiBold,
                    color = Pal.ink,
                    modifier = Modifier.weight(1.0f),
                )
                // Padding comes after clickable, so the whole padded pill is tappable, not just
                // the text.
                Text(
                    "选择摄影师 ›",
                    fontSize = rpxText(26),
                    color = Pal.onBrand,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(Pal.brand, RoundedCornerShape(rpx(999)))
                        .clickable { vmInlined.openPicker(o.id) }
                        .padding(horizontal = rpx(28), vertical = rpx(14)),
                )
            }
        }
    }
}
