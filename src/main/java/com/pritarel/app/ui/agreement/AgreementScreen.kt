/*
 * Shows one of two bundled agreement documents in a page scaffold whose back action pops the
 * shared navigator. Remembered state starts as placeholder text, then a keyed effect reads the
 * chosen asset file on the IO dispatcher and writes the result into that state, which recomposes
 * the Text.
 */
package com.pritarel.app.ui.agreement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AgreementScreen(kind: String) {
    val ctx = LocalContext.current
    val nav = ServiceLocator.navigator
    val text = remember { mutableStateOf("加载中...") }
    // Keyed on kind, so a new kind cancels the running load and starts another; the old text stays
    // visible until the new read finishes.
    LaunchedEffect(kind) {
        // Load the agreement text from assets off the main thread; show a fallback message on any failure
        text.value = withContext(Dispatchers.IO) {
            runCatching {
                // Any kind other than "privacy", including an unknown one, loads the user
                // agreement; the title below uses the same test.
                val f = if (kind == "privacy") "agreement_privacy.txt" else "agreement_user.txt"
                ctx.assets.open(f).bufferedReader().use { it.readText() }
            }.getOrDefault("文档加载失败，请退出重试")
        }
    }
    val title = if (kind == "privacy") "隐私政策" else "用户协议"
    PageScaffold(title, true, { nav.pop() }, true) {
        Text(
            text = text.value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(36), vertical = rpx(28)),
            color = Pal.ink,
            fontSize = rpxText(26),
            lineHeight = rpxText(44f)
        )
    }
}
