package com.pritarel.app.ui.store

import com.pritarel.app.ui.nav.Route

/**
 * Private to this file; pairs a title and sub text with a Route.
 */
private data class DashEntry(val title: String, val sub: String, val route: Route)
