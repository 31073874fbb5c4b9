package com.pritarel.app.data.model

import kotlinx.serialization.json.JsonObject

/** 妆造店首页统计，字段由服务器决定，原样保留 */
typealias StoreAOverview = JsonObject
