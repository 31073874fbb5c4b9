package com.pritarel.app.ui.theme

/** 外观品牌：Classic / Warm */
enum class UiBrand { Classic, Warm }
