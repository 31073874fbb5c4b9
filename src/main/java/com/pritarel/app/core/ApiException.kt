package com.pritarel.app.core

/** 接口失败；httpStatus 为 null 表示网络异常。 */
class ApiException(message: String, val httpStatus: Int?) : Exception(message)
