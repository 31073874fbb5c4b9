/*
 * Renders the account management page and its three edit sheets. All page and sheet state comes
 * from one AccountViewModel UiState snapshot. Each row's action passes a mode string ("phone",
 * "password" or "email") to vm.openSheet, and state.sheetMode then picks which sheet to draw; any
 * other value shows no sheet. Every sheet uses the AccountSheet shell: fields write input back
 * through the vm.on…Input callbacks, and the confirm button and send-code link call vm.submit and
 * vm.sendCode. The code, countdown and busy fields live in the shared state, so the phone and
 * email sheets read the same values.
 */
package com.pritarel.app.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 账号管理页：顶部白卡展示手机号 / 登录密码 / 邮箱三行，
 * 点击各行动作后在 `BottomSheet` 内完成改绑手机号、改密或绑定邮箱。
 */
@Composable
fun AccountScreen() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // AccountViewModel and its state outlive recompositions of this screen.
    val vm: AccountViewModel = viewModel()
    // collectAsState recomposes the screen on every new UiState. The card and the sheets below all
    // read this one value, so a single update changes both.
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator

    // With the key Unit, load runs once each time this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The lambda argument pops the navigator back stack. The sheets are drawn after this scaffold
    // rather than inside it.
    PageScaffold("账号管理", true, { navigator.pop() }, true) {
        // While loading is true, only the hint is shown; the card and the bottom note appear once
        // loading turns false.
        if (state.loading) {
            EmptyHint("加载中...")
        } else {
            // 顶部 3 行白卡
            CardBox(
                modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 20.rpx()),
            ) {
                // A blank phone number shows a dash instead of an empty value.
                AccountRow(
                    label = "手机号",
                    value = if (state.phone.isBlank()) "—" else state.phone,
                    action = "修改",
                    onAction = { vm.openSheet("phone") },
                )
                Hairline()
                // Only whether a password exists is shown. The row never displays password text.
                AccountRow(
                    label = "登录密码",
                    value = if (state.hasPassword) "已设置" else "未设置",
                    action = "修改",
                    onAction = { vm.openSheet("password") },
                )
                // A hairline is placed between rows only, so there is none above the first row or
                // below the last.
                Hairline()
                // The action label is "绑定" when the email is blank and "修改" otherwise. Both labels
                // open the same "email" sheet.
                AccountRow(
                    label = "邮箱",
                    value = if (state.email.isBlank()) "未绑定" else state.email,
                    action = if (state.email.isBlank()) "绑定" else "修改",
                    onAction = { vm.openSheet("email") },
                )
            }

            // 底部 hint
            Text(
                text = "修改登录密码或换绑手机号后，需要使用新密码/新手机号重新登录；其他设备将自动下线。",
                color = Pal.Ink45,
                fontSize = 24.rpxText(),
                lineHeight = 38f.rpxText(),
                modifier = Modifier.padding(horizontal = 32.rpx(), vertical = 12.rpx()),
            )
        }
    }

    // ------------------------- sheets -------------------------

    when (state.sheetMode) {
        "password" -> AccountSheet(
            title = "修改登录密码",
            st = state,
            onClose = { vm.closeSheet() },
            onSubmit = { vm.submit() },
            onSendCode = {},
        ) {
            // The old-password field appears only when hasPassword is true. An account without a
            // password is asked only for the new password and its confirmation.
            if (state.hasPassword) {
                SheetFieldRow(
                    label = "原密码",
                    value = state.oldPassword,
                    placeholder = "请输入原密码",
                    keyboardType = KeyboardType.Password,
                    transformation = PasswordVisualTransformation(),
                    onValueChange = { vm.onOldPasswordInput(it) },
                )
            }
            SheetFieldRow(
                label = "新密码",
                value = state.newPassword,
                placeholder = "至少 6 位",
                keyboardType = KeyboardType.Password,
                transformation = PasswordVisualTransformation(),
                onValueChange = { vm.onNewPasswordInput(it) },
            )
            SheetFieldRow(
                label = "确认密码",
                value = state.newPassword2,
                placeholder = "再次输入新密码",
                keyboardType = KeyboardType.Password,
                transformation = PasswordVisualTransformation(),
                onValueChange = { vm.onNewPassword2Input(it) },
            )
        }
        "phone" -> AccountSheet(
            title = if (state.step == 1) "修改手机号 · 第 1 步" else "修改手机号 · 第 2 步",
            st = state,
            onClose = { vm.closeSheet() },
            onSubmit = { vm.submit() },
            onSendCode = { vm.sendCode() },
        ) {
            // Only step == 1 shows the check of the current number. Any other step value shows the
            // new-number form, so the ViewModel must move step forward after the first check.
            if (state.step == 1) {
                // maskPhone keeps an 11-digit number's first three and last four digits, e.g.
                // 13812345678 becomes 138****5678. A number of any other length is shown in full.
                SheetTip("为确认是您本人操作，请先验证当前手机号 ${maskPhone(state.phone)}")
                SheetCodeRow(
                    st = state,
                    onCodeChange = { vm.onCodeInput(it) },
                    onSendCode = { vm.sendCode() },
                )
            } else {
                SheetTip("身份验证已通过，请绑定新手机号")
                // The new number is entered with a numeric keyboard, but nothing here checks its
                // length or format.
                SheetFieldRow(
                    label = "新手机号",
                    value = state.newPhone,
                    placeholder = "请输入新手机号",
                    keyboardType = KeyboardType.Number,
                    onValueChange = { vm.onNewPhoneInput(it) },
                )
                // The spacer separates the new-number field from the code row. The email sheet
                // uses the same spacing.
                Spacer(modifier = Modifier.height(8.rpx()))
                // This reuses the same st.code and countdown as step 1, so whatever those hold
                // after step 1 is what this row shows.
                SheetCodeRow(
                    st = state,
                    onCodeChange = { vm.onCodeInput(it) },
                    onSendCode = { vm.sendCode() },
                )
            }
        }
        "email" -> AccountSheet(
            title = if (state.email.isBlank()) "绑定邮箱" else "换绑邮箱",
            st = state,
            onClose = { vm.closeSheet() },
            onSubmit = { vm.submit() },
            onSendCode = { vm.sendCode() },
        ) {
            // The sheet edits emailInput, not email, so the row on the card keeps its old value
            // until the ViewModel updates email.
            SheetFieldRow(
                label = "邮箱",
                value = state.emailInput,
                placeholder = "用于接收验证码与通知",
                keyboardType = KeyboardType.Email,
                onValueChange = { vm.onEmailInput(it) },
            )
            // This gap matches the spacing in the phone sheet's second step.
            Spacer(modifier = Modifier.height(8.rpx()))
            // The email code row runs on the same code and countdown state as the phone sheet.
            SheetCodeRow(
                st = state,
                onCodeChange = { vm.onCodeInput(it) },
                onSendCode = { vm.sendCode() },
            )
        }
        else -> Unit
    }
}

/** 顶部 3 行单条。左侧灰色标签固定 170rpx，右侧值 + teal 动作按钮。 */
@Composable
private fun AccountRow(label: String, value: String, action: String, onAction: () -> Unit) {
    // The row fills the card's width. Its children are placed from the start and centred
    // vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.rpx(), vertical = 30.rpx()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 170rpx label width lines up the values across all three rows.
        Text(
            text = label,
            color = Pal.Ink45,
            fontSize = 28.rpxText(),
            modifier = Modifier.width(170.rpx()),
        )
        // weight(1f) gives the value all the width left over, which pushes the action text to the
        // trailing edge.
        Text(
            text = value,
            color = Pal.Ink,
            fontSize = 28.rpxText(),
            modifier = Modifier.weight(1f),
        )
        // clickable is applied before padding, so the padded area also responds to taps.
        Text(
            text = action,
            color = Pal.Teal,
            fontSize = 26.rpxText(),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable { onAction() }
                .padding(start = 16.rpx(), top = 8.rpx(), bottom = 8.rpx()),
        )
    }
}

/** 三条流程复用的 BottomSheet 外壳。`body` 的默认 Column 提供垂直顶对齐；具体子项自管左侧标签列宽。 */
@Composable
private fun AccountSheet(
    title: String,
    st: AccountViewModel.UiState,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
    onSendCode: () -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    // While busy, the footer button reads "提交中..." and is disabled, so it cannot be pressed again
    // until busy clears.
    BottomSheet(
        title = title,
        onClose = onClose,
        footer = {
            PrimaryButton(
                text = if (st.busy) "提交中..." else "确 定",
                enabled = !st.busy,
                onClick = onSubmit,
            )
        },
    ) {
        // Passing body as content runs it in this Column's ColumnScope, so sheet bodies can use
        // column-only modifiers.
        Column(
            modifier = Modifier.padding(horizontal = 28.rpx(), vertical = 8.rpx()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = body,
        )
    }
}

/**
 * Shows an amber note above a sheet's fields, used for the phone flow's step prompts.
 */
@Composable
private fun SheetTip(text: String) {
    Text(
        text = text,
        color = Pal.Amber,
        fontSize = 24.rpxText(),
        lineHeight = 38f.rpxText(),
        modifier = Modifier.padding(vertical = 12.rpx()),
    )
}

/** 左侧 170rpx 标签 + 右侧 [SimpleTextField]，标签走 `Ink45`。 */
@Composable
private fun SheetFieldRow(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    transformation: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit,
) {
    // The row keeps the same 170rpx label column as the card rows, so sheet labels line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.rpx()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            color = Pal.Ink45,
            fontSize = 26.rpxText(),
            modifier = Modifier.width(170.rpx()),
        )
        // Unlike the code row, this field gets no weight modifier, so its width is left to
        // SimpleTextField's own sizing.
        SimpleTextField(
            value = value,
            placeholder = placeholder,
            onValueChange = onValueChange,
            keyboardType = keyboardType,
            visualTransformation = transformation,
        )
    }
}

/**
 * 验证码 + 发送按钮行（手机号 / 邮箱共用）。发送按钮文案：
 * - 未发送 / 倒计时结束：`发送验证码` (Teal)
 * - 倒计时中：`${n}s 后重发` (Ink30)，禁用态
 */
@Composable
private fun SheetCodeRow(
    st: AccountViewModel.UiState,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
) {
    // The row has three parts: a label, a weighted input, and the send link at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.rpx()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "验证码",
            color = Pal.Ink45,
            fontSize = 26.rpxText(),
            modifier = Modifier.width(170.rpx()),
        )
        // weight(1f) lets the code field take the width between the fixed label and the send link.
        SimpleTextField(
            value = st.code,
            placeholder = "请输入验证码",
            onValueChange = onCodeChange,
            keyboardType = KeyboardType.Number,
            modifier = Modifier.weight(1f),
        )
        // Sending needs both a countdown of zero and no request in flight. For example, countdown
        // 0 with busy true shows teal "发送验证码" that cannot be tapped.
        val canSend = st.countdown == 0 && !st.busy
        // While counting down the link shows the remaining seconds, e.g. countdown 42 shows "42s
        // 后重发". At 0 it shows "发送验证码" again.
        val text = if (st.countdown > 0) "${st.countdown}s 后重发" else "发送验证码"
        // The colour depends only on countdown, not on busy, so it does not always match whether
        // the link can be tapped.
        val color = if (st.countdown > 0) Pal.Ink30 else Pal.Teal
        Text(
            text = text,
            color = color,
            fontSize = 26.rpxText(),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(enabled = canSend) { onSendCode() }
                .padding(start = 16.rpx(), top = 8.rpx(), bottom = 8.rpx()),
        )
    }
}

/** 11 位手机号脱敏：`138****0000`；非 11 位原样返回。 */
private fun maskPhone(phone: String): String =
    if (phone.length == 11) "${phone.take(3)}****${phone.takeLast(4)}" else phone
