/*
 * Draws a login form whose values and actions all go through LoginViewModel. The view model's
 * state flow supplies every field value, and each tap or keystroke calls a view-model method, so
 * these composables keep no state of their own. LoginScreen stacks a brand header, a tab row for
 * either identities or account roles, a hint line picked from the current role or identity, an
 * SMS/password toggle, the form card, an agreement row and the login button. The agreement links
 * open routes through ServiceLocator.navigator. The private helpers FormRow, FormInput,
 * LoginTypeTab and RoleTab draw the repeated pieces, and the RowScope receivers let inputs and
 * tabs split row width by weight.
 */
package com.pritarel.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/**
 * 登录页：身份 / 角色切换、角色提示、验证码或密码登录、协议勾选。
 */
@Composable
fun LoginScreen(
    /** 账号角色 {roleId, 标签}；不传默认 A 妆造店 */
    roles: List<Pair<String, String>> = listOf("A" to "妆造店"),
    /** 入驻后身份 {identity, 标签}：非空时替代角色切换 */
    identities: List<Pair<String, String>> = emptyList(),
    /** 品牌标题 */
    brandTitle: String,
    /** 品牌副标题 */
    brandSub: String? = null,
) {
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so the same state
    // survives recomposition and configuration changes instead of resetting on each call.
    val vm: LoginViewModel = viewModel()
    // collectAsState() with no initial value needs a StateFlow. Each new emission recomposes this
    // function, and s is the snapshot the whole layout below reads from.
    val s by vm.state.collectAsState()
    // SideEffect runs after every successful composition, not once. The first role is pushed only
    // while the current role is not among roles, so a tapped tab sticks. With an empty roles list
    // no role is pushed, and the identity flag always follows whether identities is empty.
    SideEffect { if (roles.none { it.first == s.role }) roles.firstOrNull()?.let { vm.switchRole(it.first) }; vm.setIdentitiesEnabled(identities.isNotEmpty()) }
    PageScaffold(
        title = "登录",
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.rpx(), vertical = 80.rpx()),
            horizontalAlignment = Alignment.Start,
        ) {
            // 品牌展示区
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 60.rpx(), bottom = 56.rpx()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = brandTitle,
                    color = Pal.ink,
                    fontSize = 52.rpxText(),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = serifFamily,
                    letterSpacing = 2.08f.rpxText(),
                )
                // A null or blank subtitle skips both the 16 rpx spacer and the text, so the
                // header has no empty gap under the title.
                if (!brandSub.isNullOrBlank()) {
                    Spacer(Modifier.height(16.rpx()))
                    Text(
                        text = brandSub,
                        color = Pal.ink45,
                        fontSize = 24.rpxText(),
                        letterSpacing = 4.8f.rpxText(),
                    )
                }
            }

            // 身份 / 角色切换：有入驻身份时切身份，否则切账号角色
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Pal.white, RoundedCornerShape(999.rpx()))
                    .padding(8.rpx()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Identities take precedence: when the list is non-empty no role tabs are drawn,
                // and the active tab is matched against s.identity instead of s.role. If both
                // lists are empty, the white pill row is still drawn but holds no tabs.
                if (identities.isNotEmpty()) {
                    for ((id, tabLabel) in identities) {
                        RoleTab(label = tabLabel, active = s.identity == id) { vm.switchIdentity(id) }
                    }
                } else {
                    for ((role, tabLabel) in roles) {
                        RoleTab(label = tabLabel, active = s.role == role) { vm.switchRole(role) }
                    }
                }
            }
            // 角色提示
            val hint = when {
                // Order matters here. The three identity branches are checked before any role
                // branch, so once identities are given the role is ignored. Any identity other
                // than "makeup" or "retoucher", including a null one, falls to the third branch.
                // Without identities, roles "C", "B" and "D" each get their own hint, and any
                // other role, such as the default "A", takes the else text.
                identities.isNotEmpty() && s.identity == "makeup" -> "化妆师：新手机号首次登录将引导「完善资料」，身份选「化妆师」"
                identities.isNotEmpty() && s.identity == "retoucher" -> "修图师：新手机号首次登录将引导「完善资料」，身份选「修图师」"
                identities.isNotEmpty() -> "摄影师：新手机号首次登录将自动引导「完善资料」"
                s.role == "C" -> "摄影师：新手机号首次登录将自动引导「完善资料」"
                s.role == "B" -> "摄影店：管理员 / 修图师 / 客服 请用网页后台注册的账号登录"
                s.role == "D" -> "顾客：验证码登录后即可查看您的约拍订单"
                else -> "妆造店：新手机号首次登录将自动引导「注册店铺」"
            }
            // The negative offset draws the hint 14 rpx higher without changing its measured size,
            // so the siblings below keep their positions and the 32 rpx bottom padding still
            // applies.
            Text(
                text = hint,
                modifier = Modifier.offset(y = -(14.rpx())).padding(start = 12.rpx(), end = 12.rpx(), bottom = 32.rpx()),
                color = Pal.amber,
                fontSize = 24.rpxText(),
                lineHeight = 38.4f.rpxText(),
            )

            // 登录方式切换（验证码 / 密码）
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.rpx()),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Both tabs are dimmed only when accountRegistered is exactly true and hasPassword
                // exactly false; a null in either leaves them undimmed. Dimming only changes
                // colour, and both tabs stay clickable.
                LoginTypeTab("验证码登录", s.loginType == "sms", s.accountRegistered == true && s.hasPassword == false) { vm.switchLoginType("sms") }
                Spacer(Modifier.width(72.rpx()))
                LoginTypeTab("密码登录", s.loginType == "password", s.accountRegistered == true && s.hasPassword == false) { vm.switchLoginType("password") }
            }

            // 表单：白卡片容器，内行标签 140 宽
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Pal.white, RoundedCornerShape(24.rpx()))
                    .padding(horizontal = 32.rpx(), vertical = 12.rpx()),
                horizontalAlignment = Alignment.Start,
            ) {
                // The hairline under the phone row is drawn only when loginType is not "password".
                FormRow(label = "手机号", isLast = s.loginType == "password") {
                    FormInput(s.phone, { vm.updatePhone(it) }, "请输入手机号", KeyboardType.Number)
                }
                if (s.loginType == "sms") {
                    FormRow(label = "验证码", isLast = true) {
                        FormInput(s.code, { vm.updateCode(it) }, "请输入验证码", KeyboardType.Number)
                        // For example, countdown 42 shows "42s" in grey. At 0 the label goes back
                        // to the send text in ink colour.
                        val cd = if (s.countdown > 0) "${s.countdown}s" else "发送验证码"
                        // Taps are ignored both while a code request is in flight and during the
                        // countdown, so sendCode is not called twice for one window.
                        Text(
                            text = cd,
                            modifier = Modifier
                                .clickable(enabled = s.countdown == 0 && !s.sending) { vm.sendCode() }
                                .padding(start = 20.rpx(), top = 8.rpx(), bottom = 8.rpx()),
                            color = if (s.countdown > 0) Pal.ink30 else Pal.ink,
                            fontSize = 26.rpxText(),
                        )
                    }
                } else {
                    FormRow(label = "密码", isLast = true) {
                        // The transformation only changes what is displayed; s.password always
                        // holds the typed characters, and the icon below flips s.passwordVisible.
                        FormInput(
                            s.password,
                            { vm.updatePassword(it) },
                            "请输入密码（至少 6 位）",
                            KeyboardType.Password,
                            if (s.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        )
                        Text(
                            text = if (s.passwordVisible) "🙈" else "👁",
                            modifier = Modifier.clickable { vm.togglePasswordVisible() }.padding(start = 16.rpx()),
                            fontSize = 30.rpxText(),
                        )
                    }
                }
            }

            // 用户协议勾选
            val navigator = ServiceLocator.navigator
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.rpx()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The new checked value passed to the callback is discarded; toggleAgreed flips
                // the state relative to s.agreed.
                Checkbox(
                    checked = s.agreed,
                    onCheckedChange = { vm.toggleAgreed() },
                    modifier = Modifier.size(40.rpx()),
                )
                Row(modifier = Modifier.padding(start = 4.rpx()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "我已阅读并同意", color = Pal.ink45, fontSize = 24.rpxText())
                    // navigator is read from ServiceLocator on each composition, and each link
                    // pushes an Agreement route keyed "user" or "privacy".
                    Text(
                        text = "《用户协议》",
                        modifier = Modifier.clickable { navigator.push(Route.Agreement("user")) },
                        color = Pal.teal,
                        fontSize = 24.rpxText(),
                    )
                    Text(text = "和", color = Pal.ink45, fontSize = 24.rpxText())
                    Text(
                        text = "《隐私政策》",
                        modifier = Modifier.clickable { navigator.push(Route.Agreement("privacy")) },
                        color = Pal.teal,
                        fontSize = 24.rpxText(),
                    )
                }
            }

            Spacer(Modifier.height(32.rpx()))
            // The branches are checked top to bottom, so the logging label wins. The register
            // label needs SMS mode, accountRegistered exactly false and a role other than "B". For
            // example, SMS mode with role "A" and an unregistered account shows 注册并登录, while the
            // same case with role "B" shows 登 录.
            val btnLabel = when {
                s.logging -> "登录中..."
                s.loginType == "sms" && s.accountRegistered == false && s.role != "B" -> "注册并登录"
                else -> "登 录"
            }
            // The button is disabled only while logging. The agreement and the form fields are not
            // checked here, so login() is called whenever the button is tapped outside a login in
            // progress.
            PrimaryButton(
                text = btnLabel,
                enabled = !s.logging,
                onClick = { vm.login() },
            )
        }
    }
}

/**
 * Gives each form line a fixed 104 rpx height and a 140 rpx label column so inputs in different
 * rows line up. The content runs in RowScope so FormInput can take the remaining width, and a
 * Hairline follows unless the row is marked last.
 */
@Composable
private fun FormRow(label: String, isLast: Boolean, content: @Composable RowScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(104.rpx()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = label, modifier = Modifier.width(140.rpx()), color = Pal.ink65, fontSize = 28.rpxText())
            content()
        }
        if (!isLast) Hairline()
    }
}

/**
 * Box draws its children in order, so the text field sits over the placeholder, and the
 * placeholder shows only while value is empty. weight(1f) takes the width left after the label and
 * any trailing text, so the countdown or eye icon keeps its own width.
 */
@Composable
private fun RowScope.FormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        if (value.isEmpty()) Text(text = placeholder, color = Pal.ink30, fontSize = 28.rpxText())
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Pal.ink, fontSize = 28.rpxText()),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(Pal.ink),
        )
    }
}

/**
 * The 56 by 4 rpx underline is always laid out and is only transparent when inactive, so switching
 * tabs does not change the row height. Active colour takes precedence over dimmed.
 */
@Composable
private fun LoginTypeTab(label: String, active: Boolean, dimmed: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            color = if (active) Pal.brand else if (dimmed) Pal.ink30 else Pal.ink45,
            fontSize = 28.rpxText(),
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
        Spacer(Modifier.height(6.rpx()))
        Box(modifier = Modifier.width(56.rpx()).height(4.rpx()).background(if (active) Pal.brand else Color.Transparent))
    }
}

/**
 * weight(1f) splits the row equally among however many tabs are given. clickable comes before
 * padding, so the whole padded pill responds to taps, and the active tab paints a brand-coloured
 * pill over the row's white background.
 */
@Composable
private fun RowScope.RoleTab(label: String, active: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .background(if (active) Pal.brand else Pal.white, RoundedCornerShape(999.rpx()))
            .clickable(onClick = onClick)
            .padding(vertical = 18.rpx()),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) Pal.onBrand else Pal.ink65,
            fontSize = 28.rpxText(),
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
