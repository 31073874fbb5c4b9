/*
 * Lays out a page as a fixed top bar, a body that takes all the height between the bars, and an
 * optional bottom bar, over the paper background. PageScaffold resolves the back action and passes
 * it, with the title and actions, to NavBar. It then wraps content in a vertical scroll unless
 * told not to.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/**
 * 页面骨架：顶栏（返回 / 标题 / 右侧操作）+ 内容区 + 可选底部栏。
 * 内容自带滚动（verticalScroll、LazyColumn、PullToRefreshBox）的页面须传 scrollable = false。
 * showBack 且未给 onBack 时返回上一页。
 */
@Composable
fun PageScaffold(
    title: String,
    showBack: Boolean = false,
    onBack: (() -> Unit)? = null,
    scrollable: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
    bottomNav: (@Composable () -> Unit)? = null,
    hasBottomNav: Boolean = bottomNav != null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back is shown only when showBack is true; an onBack given with showBack false is ignored.
    // When showBack is true but onBack is missing, back pops ServiceLocator.navigator.
    val back: (() -> Unit)? = if (!showBack) null else onBack ?: fun() { ServiceLocator.navigator.pop() }
    Column(Modifier.fillMaxSize().background(Pal.paper)) {
        NavBar(title, back, actions)
        // weight(1f) fills the space between the bars. Wrapping a body that already scrolls, such
        // as a LazyColumn, in verticalScroll gives it unbounded height, which Compose rejects;
        // pages like that must pass scrollable = false.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            content = content,
        )
        // hasBottomNav can hide a provided bottomNav. Without a bar, the spacer still reserves the
        // navigation bar inset so content stays above it.
        if (hasBottomNav && bottomNav != null) {
            Box(Modifier.fillMaxWidth().background(Pal.white).navigationBarsPadding()) { bottomNav() }
        } else {
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/** 顶栏：标题居中，左侧可选返回，右侧可选操作。 */
@Composable
fun NavBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // statusBarsPadding comes before height, so the bar is the status bar inset plus 88 rpx. The
    // paper background also fills behind the status bar.
    Box(Modifier.fillMaxWidth().background(Pal.paper).statusBarsPadding().height(88.rpx())) {
        // Centered on the whole bar regardless of side controls. The 120 rpx side padding keeps it
        // clear of them, and long titles end in an ellipsis.
        Text(
            title,
            color = Pal.ink,
            fontSize = 34.rpxText(),
            fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 120.rpx()),
        )
        if (onBack != null) {
            Text(
                "‹",
                color = Pal.ink,
                fontSize = 52.rpxText(),
                modifier = Modifier.align(Alignment.CenterStart).clickable { onBack() }
                    .padding(horizontal = 28.rpx()),
            )
        }
        if (actions != null) {
            Row(
                Modifier.align(Alignment.CenterEnd).padding(end = 20.rpx()),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
    }
}
