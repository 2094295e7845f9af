/*
 * Sealed set of request failures, each with a display message; Business and Http fall back to a
 * generic text when info is null.
 */
package com.jalvalor.dazi_app.core.net

sealed class ApiException(override val message: String) : Exception(message) {
    data object Unauthorized : ApiException("登录已过期")
    class Business(val errno: Int, val info: String?) : ApiException(info ?: "请求错误")
    class Http(val statusCode: Int, val info: String?) : ApiException(info ?: "请求错误")
    class Decoding(cause: Throwable) : ApiException("数据解析失败: ${cause.message}")
    class Network(cause: Throwable) : ApiException("网络错误，换个网络试试")
}
