/*
 * Serializable wrapper carrying a list of catalog stores.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing list field decodes as an empty list.
 */
@Serializable data class CatalogListResponse(val list: List<CatalogStore> = emptyList())
