/*
 * Provides form inputs and pick fields in one shared look. Values are held by the caller and
 * reported back through callbacks. Pick fields keep only an open flag locally: tapping the shared
 * PickBox sets it, and the dialog is composed while it is true. Both dismiss and confirm clear it
 * before any result reaches the caller. ModalInput and SearchOrderField build on SimpleTextField,
 * the single editable element here.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 无边框输入框：空值时显示占位文字；maxLength 截断输入。 */
@Composable
fun SimpleTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    maxLength: Int = Int.MAX_VALUE,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Every edit is cut to maxLength, so pasting 20 characters into a field with maxLength 11
    // keeps the first 11. The default imposes no limit.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        modifier = modifier.fillMaxWidth().padding(vertical = 12.rpx()),
        textStyle = TextStyle(color = Pal.ink, fontSize = 28.rpxText()),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(Pal.ink),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn under the inner field only while the caller's value is
                // empty, so it vanishes with the first character.
                if (value.isEmpty()) Text(placeholder, color = Pal.ink30, fontSize = 28.rpxText())
                inner()
            }
        },
    )
}

/** 表单行：左侧标签（必填带红点），右侧内容（RowScope，可用 weight）。 */
@Composable
fun SimpleFormRow(label: String, required: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 16.rpx()), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 170 rpx label column lines up the contents of stacked rows.
        Row(Modifier.width(170.rpx()), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Pal.ink65, fontSize = 28.rpxText())
            if (required) {
                Spacer(Modifier.width(8.rpx()))
                ReqDot()
            }
        }
        content()
    }
}

/** 点选框：显示已选文字或提示，点按打开选择器。 */
@Composable
private fun PickBox(text: String, hint: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.rpx())).background(Pal.paper)
            .clickable(onClick = onClick).padding(horizontal = 24.rpx(), vertical = 20.rpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Empty text shows the hint in the faded colour; the arrow marks the box as tappable.
        Text(text.ifEmpty { hint }, color = if (text.isEmpty()) Pal.ink30 else Pal.ink, fontSize = 28.rpxText(), modifier = Modifier.weight(1f))
        Text("›", color = Pal.ink30, fontSize = 32.rpxText())
    }
}

/** 单列滚轮选择：确定时回传选中项下标。 */
@Composable
fun PickerField(
    options: List<String>,
    index: Int,
    valueLabel: String,
    onSelected: (Int) -> Unit,
    placeholder: String,
) {
    // Local and remembered, so each field opens and closes its own dialog.
    var open by remember { mutableStateOf(false) }
    PickBox(valueLabel, placeholder) { open = true }
    if (open) {
        val w = 640.rpx()
        // A negative index starts the wheel at row 0. On confirm, a first selection outside
        // options is ignored, so an empty list never calls onSelected.
        WheelPickerDialog(
            title = "请选择",
            initialIndices = listOf(index.coerceAtLeast(0)),
            columnsFor = { listOf(WheelSpec(options, w)) },
            onDismiss = { open = false },
            onConfirm = { sel ->
                open = false
                sel.firstOrNull()?.takeIf { it in options.indices }?.let(onSelected)
            },
        )
    }
}

/** 日期选择（YYYY-MM-DD），中式年月日滚轮。 */
@Composable
fun DatePickField(value: String, onChange: (String) -> Unit, hint: String) {
    var open by remember { mutableStateOf(false) }
    PickBox(value, hint) { open = true }
    // The current value is handed to the dialog. The result string goes to onChange unchanged,
    // after the dialog is closed.
    if (open) ChineseDatePickerDialog(value, onDismiss = { open = false }, onConfirm = { open = false; onChange(it) })
}

/** 时间选择（HH:mm），中式时分滚轮。 */
@Composable
fun TimePickField(value: String, onChange: (String) -> Unit, hint: String) {
    var open by remember { mutableStateOf(false) }
    PickBox(value, hint) { open = true }
    // Same flow as DatePickField, using the HH:mm dialog.
    if (open) ChineseTimePickerDialog(value, onDismiss = { open = false }, onConfirm = { open = false; onChange(it) })
}

/** 输入弹窗：required 时空白内容不可确认；确认回传去首尾空白的文字。 */
@Composable
fun ModalInput(
    title: String,
    desc: String,
    placeholder: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    required: Boolean,
    confirmText: String,
    cancelText: String,
) {
    // remember without keys keeps the text while this dialog stays composed. The text starts empty
    // again when the dialog is shown anew.
    var text by remember { mutableStateOf("") }
    // Confirm does not close the dialog by itself; the caller must hide it from onConfirm. A
    // required field enables confirm only after a non-blank entry, so three spaces keep it
    // disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, enabled = !required || text.isNotBlank()) {
                Text(confirmText, color = if (!required || text.isNotBlank()) Pal.ink else Pal.ink30)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelText, color = Pal.ink45) } },
        title = { Text(title, color = Pal.ink) },
        text = {
            Column {
                Text(desc, color = Pal.ink55, fontSize = 24.rpxText())
                Spacer(Modifier.height(16.rpx()))
                // Multi-line, inside a white rounded box drawn by the modifier. Padding comes
                // after the background, so the text is inset within it.
                SimpleTextField(
                    text, placeholder, { text = it },
                    modifier = Modifier.clip(RoundedCornerShape(12.rpx())).background(Pal.white).padding(horizontal = 20.rpx()),
                    singleLine = false,
                )
            }
        },
        containerColor = Pal.paper,
    )
}

/** 订单搜索框：有内容时显示清除。 */
@Composable
fun SearchOrderField(value: String, onChange: (String) -> Unit, onClear: () -> Unit) {
    // Modifier order matters here. The outer padding leaves a margin, then the clip and white
    // background form the pill, then the inner padding insets the text.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 28.rpx(), vertical = 16.rpx())
            .clip(RoundedCornerShape(999.rpx())).background(Pal.white).padding(horizontal = 28.rpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SimpleTextField(value, "搜索订单号 / 顾客姓名 / 手机号", onChange, Modifier.weight(1f))
        // The clear mark shows only while text exists. It calls onClear rather than onChange, so
        // the caller decides how clearing resets the search.
        if (value.isNotEmpty()) {
            Text("×", color = Pal.ink45, fontSize = 36.rpxText(), modifier = Modifier.clickable(onClick = onClear).padding(start = 16.rpx()))
        }
    }
}
