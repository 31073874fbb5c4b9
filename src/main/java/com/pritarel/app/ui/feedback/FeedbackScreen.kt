/*
 * Renders a feedback form whose state comes from FeedbackViewModel as a collected state flow.
 * Edits to the content and contact fields go to the view model, which writes them back into that
 * state. Tapping submit hands the view model a callback; once that callback sets pendingBack, a
 * delayed effect pops the screen through ServiceLocator.navigator.
 */
package com.pritarel.app.ui.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import kotlinx.coroutines.delay

/** 用户反馈：字数计数 + 提交成功后延迟 1.5 秒返回上一页。 */
@Composable
fun FeedbackScreen() {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so typed text outlives
    // recomposition and configuration changes.
    val vm: FeedbackViewModel = viewModel()
    val s by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // This flag lives in the composable, not the view model; only the submit callback sets it.
    var pendingBack by remember { mutableStateOf(false) }
    if (pendingBack) {
        // The Unit-keyed effect enters composition when the flag turns true and is cancelled if
        // the screen leaves first, so pop is skipped. Clearing the flag before popping lets a
        // later callback start a fresh effect.
        LaunchedEffect(Unit) { delay(1500); pendingBack = false; nav.pop() }
    }
    // The toolbar back action pops at once, without the submit delay.
    PageScaffold("用户反馈", true, { nav.pop() }) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            InnerFormTitle("反馈内容")
            SimpleTextField(
                value = s.content,
                onValueChange = { vm.onContentChange(it) },
                placeholder = "请详细描述您遇到的问题或建议，帮助我们改进小程序...",
                maxLength = 1000,
                modifier = Modifier.fillMaxWidth().height(rpx(260)),
                singleLine = false,
            )
            Spacer(Modifier.height(rpx(12)))
            // length counts UTF-16 units, so an emoji adds 2 toward 1000.
            Text(
                "${s.content.length}/1000",
                modifier = Modifier.fillMaxWidth(),
                fontSize = rpxText(24),
                color = Pal.ink30,
                textAlign = TextAlign.End,
            )
        }
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            InnerFormTitle("联系方式（选填）")
            SimpleTextField(
                value = s.contact,
                onValueChange = { vm.onContactChange(it) },
                placeholder = "手机号或微信号，方便我们联系您",
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(32)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Disabling while submitting blocks a second submit from a double tap.
            PrimaryButton(
                text = if (s.submitting) "提交中..." else "提交反馈",
                enabled = !s.submitting,
                onClick = { vm.submit { pendingBack = true } },
            )
        }
    }
}

@Composable
private fun InnerFormTitle(text: String) {
    // Shared heading style for both cards.
    Text(
        text,
        modifier = Modifier.padding(bottom = rpx(24)),
        fontSize = rpxText(32),
        fontWeight = FontWeight.SemiBold,
        fontFamily = serifFamily,
        color = Pal.ink,
        letterSpacing = rpxText(1.28f),
    )
}
