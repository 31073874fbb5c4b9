/*
 * Scales design units, where the screen is 750 units wide, to dp or sp using the current
 * screenWidthDp. Every overload and extension funnels into the Float rpx function, so all of them
 * must be called during composition. For example, 24 rpx on a 360dp-wide screen gives 24 × 360 /
 * 750 = 11.52dp.
 */
package com.pritarel.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit

/** rpx→dp：以 750rpx 为屏宽换算。 */
@Composable
fun rpx(value: Float): Dp = (value * LocalConfiguration.current.screenWidthDp / 750f).dp

/** 同 rpx 但返回 sp，供文字字号使用。 */
@Composable
fun rpxText(value: Float): TextUnit = rpx(value).value.sp

/** Int 版重载：转为 Float 后走 Float 重载 */
@Composable
fun rpx(value: Int): Dp = rpx(value.toFloat())

/**
 * The dp number is reused as sp, so text scales with screen width and is then further scaled by
 * the user's font size setting.
 */
@Composable
fun rpxText(value: Int): TextUnit = rpxText(value.toFloat())

/** 扩展写法：24.rpx / 24.rpx()、28.rpxText / 28.rpxText()、2.08f.rpxText / 2.08f.rpxText() */
val Int.rpx: Dp @Composable get() = rpx(this)

/**
 * These JvmNames are needed because each extension function would otherwise compile to the same
 * signature as the top-level rpx or rpxText overload of the same receiver type.
 */
@Composable
@JvmName("intRpx")
fun Int.rpx(): Dp = rpx(this)

val Int.rpxText: TextUnit @Composable get() = rpxText(this)

@Composable
@JvmName("intRpxText")
fun Int.rpxText(): TextUnit = rpxText(this)

val Float.rpxText: TextUnit @Composable get() = rpxText(this)

@Composable
@JvmName("floatRpxText")
fun Float.rpxText(): TextUnit = rpxText(this)
