/*
 * Turns a failure from a network call into short text for the user, or null when the failure is an
 * expired session. toUserMessage checks the exception type first and then looks for keywords in
 * its message. Timeouts and connection failures get fixed texts. Every other case goes through
 * sanitizeNetworkMessage, which hides 5xx codes and messages that look technical. For Retrofit
 * HttpException, the server's message is read from the JSON error body first.
 */
package com.talnovik.triptz.core.network

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import retrofit2.HttpException

private val networkErrorJson = createTriptzJson()

/**
 * A 401 counts as an expired session whether it arrives as SessionExpiredException, ApiException
 * or Retrofit HttpException.
 */
fun Throwable.isSessionExpiredError(): Boolean =
    this is SessionExpiredException || this is ApiException && code == 401 || this is HttpException && code() == 401

/**
 * Expired sessions give null instead of text; the timeout branch is checked before the connection
 * branch, so a message matching both gets the timeout text.
 */
fun Throwable.toUserMessage(fallback: String): String? {
    if (isSessionExpiredError()) return null

    val message = message.orEmpty()
    return when {
        // Message matching also catches exceptions of other types whose text mentions a timeout,
        // ignoring case.
        this is SocketTimeoutException || message.contains("timeout", ignoreCase = true) ->
            "网络请求超时，请检查后重试"

        this is ConnectException || this is UnknownHostException ||
            message.contains("ConnectException", ignoreCase = true) ||
            message.contains("UnknownHost", ignoreCase = true) ->
            "网络连接异常，请确保网络可用后重试"

        this is HttpException -> toHttpUserMessage(fallback)

        this is ApiException -> sanitizeNetworkMessage(code, this.message, fallback)

        else -> sanitizeNetworkMessage(null, this.message, fallback)
    }
}

private fun HttpException.toHttpUserMessage(fallback: String): String {
    // A missing or blank body, JSON that fails to decode, or a blank message field all leave
    // serverMessage null, so fallback is used.
    val serverMessage = response()
        ?.errorBody()
        ?.string()
        ?.takeIf(String::isNotBlank)
        ?.let { rawBody ->
            runCatching { networkErrorJson.decodeFromString<HttpErrorResponse>(rawBody).message }
                .getOrNull()
                ?.takeIf(String::isNotBlank)
        }

    return sanitizeNetworkMessage(code(), serverMessage, fallback)
}

private fun sanitizeNetworkMessage(code: Int?, rawMessage: String?, fallback: String): String {
    // A null or blank message is replaced by fallback, which then goes through the same checks.
    val trimmedMessage = rawMessage?.takeIf(String::isNotBlank) ?: fallback
    return when {
        // Any code from 500 up hides the server text, e.g. a 503 with a readable message still
        // gives the generic text.
        code != null && code >= 500 -> "服务暂时不可用，请稍后重试"
        // A technical message gives way to fallback when fallback contains "支付".
        isTechnicalFailureMessage(trimmedMessage) && fallback.contains("支付") -> fallback
        isTechnicalFailureMessage(trimmedMessage) -> "服务暂时不可用，请稍后重试"
        else -> trimmedMessage
    }
}

/**
 * Plain substring checks that ignore case, so any message containing a listed word, such as
 * "token", counts as technical.
 */
private fun isTechnicalFailureMessage(message: String): Boolean =
    message.startsWith("HTTP ", ignoreCase = true) ||
        message.contains("Unauthorized", ignoreCase = true) ||
        message.contains("AppKey", ignoreCase = true) ||
        message.contains("Token", ignoreCase = true) ||
        message.contains("SDK", ignoreCase = true) ||
        message.contains("Paylink", ignoreCase = true) ||
        message.contains("Mock", ignoreCase = true) ||
        message.contains("Provider", ignoreCase = true) ||
        message.contains("网关配置", ignoreCase = true) ||
        message.contains("真实网关", ignoreCase = true) ||
        message.contains("UnsatisfiedLinkError", ignoreCase = true) ||
        message.contains("libc++_shared", ignoreCase = true) ||
        message.contains("ALog", ignoreCase = true) ||
        message.contains("ABI", ignoreCase = true) ||
        message.contains("Internal Server Error", ignoreCase = true)
