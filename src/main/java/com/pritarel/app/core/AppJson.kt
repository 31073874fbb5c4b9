/*
 * Configures one shared lenient Json and adds helpers for loosely typed server values. asIntOrZero
 * accepts ints, decimals or numeric strings, so "3.7" gives 3, while "abc", null or an object give
 * 0. decode turns JsonNull into an empty object before decoding.
 */
package com.pritarel.app.core

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.serializer

/** 全局共用的宽松 Json：未知字段忽略，null / 缺省字段取模型默认值。 */
object AppJson {
    val instance: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
    }
}

/** 数字或数字字符串（"0"、0.0）→ Int，其余为 0 */
fun JsonElement?.asIntOrZero(): Int =
    (this as? JsonPrimitive)?.contentOrNull?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: 0

/** 非 null 的基本值 → 其内容，其余为 null */
fun JsonElement?.asStringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull

/** ApiClient 在 data 缺失时返回 JsonNull，按空对象解码，由模型默认值补齐。 */
@JvmName("decodeOf")
fun <T> decode(el: JsonElement, s: DeserializationStrategy<T>): T = el.decode(s)

/**
 * With JsonNull, a class whose fields all have defaults decodes to those defaults instead of
 * failing.
 */
fun <T> JsonElement.decode(s: DeserializationStrategy<T>): T =
    AppJson.instance.decodeFromJsonElement(s, if (this is JsonNull) JsonObject(emptyMap()) else this)

inline fun <reified T> JsonElement.decode(): T = decode(serializer<T>())
