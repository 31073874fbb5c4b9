package com.pritarel.app.ui.store

import kotlinx.serialization.json.JsonObject

/**
 * Always returns null, so every row shares one content type.
 */
object BPhotographerNoContentType : (JsonObject?) -> Nothing? {
    override fun invoke(p1: JsonObject?): Nothing? = null
}
