package com.pritarel.app.ui.store

import com.pritarel.app.ui.nav.Route

/** Tab 描述：路由 / 文案 / 未选中与选中图标。 */
private data class BTabSpec(val route: Route, val text: String, val icon: Int, val iconActive: Int)
