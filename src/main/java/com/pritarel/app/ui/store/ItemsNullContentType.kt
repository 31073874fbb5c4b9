package com.pritarel.app.ui.store

/**
 * Every item gets the same null content type, so all rows share one reuse pool.
 */
internal val ItemsNullContentType: (Any?) -> Nothing? = { null }
