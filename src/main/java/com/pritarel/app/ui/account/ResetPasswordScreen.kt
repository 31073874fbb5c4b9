/*
 * Renders the screen for setting a new login password and forwards each field edit and the submit
 * tap to ResetPasswordViewModel, redrawing from its state flow. The screen's force argument is
 * handed to the model through bind, and every force-dependent choice below reads state.force
 * rather than the argument. In force mode the back arrow is hidden and system back replaces the
 * navigation root with the login route; otherwise back pops one screen. Whether the old-password
 * row appears, the field values and the busy flag all come from the model.
 */
package com.pritarel.app.ui.account

import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/**
 * 设置新登录密码。state.force 为 true 时不展示导航栏返回，系统返回键回到登录页。
 */
@Composable
fun ResetPasswordScreen(force: Boolean) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so typed input
    // survives recomposition.
    val model: ResetPasswordViewModel = viewModel()
    val state by model.state.collectAsState()
    val navigator = ServiceLocator.navigator

    // Keyed on force, so bind reruns only when the argument changes; it runs after composition, so
    // the first frame uses whatever state.force the model already held.
    LaunchedEffect(force) { model.bind(force) }

    // Enabled only while state.force is true; otherwise system back gets the default handling
    // instead of this callback.
    BackHandler(state.force) { navigator.replaceRoot(Route.Login) }

    // The title and back-arrow visibility both follow state.force, so a forced reset offers no pop
    // back to the previous screen.
    PageScaffold(
        title = if (state.force) "重新设置登录密码" else "修改登录密码",
        showBack = !state.force,
        onBack = { navigator.pop() },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.rpx),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (state.force) "重新设置登录密码" else "修改登录密码",
                color = Pal.Ink,
                fontSize = 36.rpxText, fontWeight = FontWeight.SemiBold, fontFamily = serifFamily,
                modifier = Modifier.padding(top = 36.rpx, bottom = 8.rpx),
            )
            Text(
                text = if (state.force) "您的登录密码已被平台重置为初始密码，请设置新密码后重新登录"
                else "设置后需要使用新密码重新登录，其他设备将自动下线",
                color = Pal.Ink45,
                fontSize = 24.rpxText, lineHeight = 38f.rpxText,
                modifier = Modifier.padding(bottom = 28.rpx),
            )

            CardBox(modifier = Modifier.padding(bottom = 24.rpx)) {
                // Only the model's needOldPassword flag decides whether the old password is asked
                // for; this screen does not derive it from force.
                if (state.needOldPassword) {
                    SimpleFormRow("原密码", required = true) {
                        SimpleTextField(
                            value = state.oldPassword, placeholder = "请输入原密码",
                            onValueChange = { model.onOldPasswordInput(it) },
                            keyboardType = KeyboardType.Password, modifier = Modifier.weight(1f),
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                }
                SimpleFormRow("新密码", required = true) {
                    SimpleTextField(
                        value = state.newPassword, placeholder = "至少 6 位",
                        onValueChange = { model.onNewPasswordInput(it) },
                        keyboardType = KeyboardType.Password, modifier = Modifier.weight(1f),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                SimpleFormRow("确认密码", required = true) {
                    SimpleTextField(
                        value = state.newPassword2, placeholder = "再次输入新密码",
                        onValueChange = { model.onNewPassword2Input(it) },
                        keyboardType = KeyboardType.Password, modifier = Modifier.weight(1f),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            }

            // While state.busy is true the button is disabled and relabelled, so submit cannot be
            // tapped again until the model clears busy.
            PrimaryButton(
                text = if (state.busy) "提交中..." else "确认",
                enabled = !state.busy,
                onClick = { model.submit() },
            )
            Spacer(Modifier.height(24.rpx))
        }
    }
}
