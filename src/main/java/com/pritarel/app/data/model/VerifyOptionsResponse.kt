/*
 * Describes the verification options payload that kotlinx.serialization decodes, with lists and
 * current state.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any of the three fields is absent.
 */
@Serializable
data class VerifyOptionsResponse(
    val selfPackages: List<VerifySelfPackageOption> = emptyList(),
    val makeupArtists: List<VerifyMakeupArtist> = emptyList(),
    val current: VerifyCurrent = VerifyCurrent(),
)
