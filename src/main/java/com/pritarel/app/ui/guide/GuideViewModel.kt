/*
 * Loads a role's structured guide and exposes it as a StateFlow. load uppercases the role, marks
 * the state as loading, fetches the title and items from the common API on viewModelScope, and
 * maps each media entry through normalize before publishing. A failed fetch only clears loading
 * and keeps whatever items were there before.
 */
package com.pritarel.app.ui.guide

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.GuideMedia
import com.pritarel.app.data.remote.CommonApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 角色介绍页：按角色拉取结构化说明(标题 + 图文/视频分块)。
 * 默认 title 用「使用说明」。
 */
class GuideViewModel : ViewModel() {
    private val commonApi: CommonApi = ServiceLocator.commonApi
    data class Media(val type: String, val url: String)
    data class Item(val text: String, val media: List<Media>)
    data class UiState(
        val role: String = "A", val title: String = "使用说明",
        val items: List<Item> = emptyList(), val loading: Boolean = true
    )
    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    fun load(role: String) {
        val r = role.uppercase()
        /**
         * Role and loading are set before the request, so the UI switches at once; title and items
         * from an earlier load stay until replaced.
         */
        _state.update { it.copy(role = r, loading = true) }
        viewModelScope.launch {
            try {
                val res = commonApi.guideStructured(r)
                _state.update {
                    // A blank title falls back to the default, so " " becomes 使用说明.
                    it.copy(title = res.title.ifBlank { "使用说明" },
                        items = res.items.map { x ->
                            Item(x.text, x.media.map { m -> m.normalize() })
                        }, loading = false)
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    // 非 video 一律按 image 处理；相对路径补全 AppConfig.BASE_URL
    private fun GuideMedia.normalize(): Media =
        Media(if (type == "video") "video" else "image",
            if (Regex("^https?://").containsMatchIn(url)) url else AppConfig.BASE_URL + url)
}
