/*
 * Serializable value and label pair of strings; either field may be left out when decoding, and
 * its default is used.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable data class ChannelOption(val value: String = "", val label: String = "")
