/*
 * Gives each failure state a fixed user message; the exhaustive when demands a branch for new
 * states.
 */
package com.talnovik.triptz.core.network

fun AppLoadFailure.toSafeUserMessage(): String =
    when (this) {
        AppLoadFailure.AuthenticationRequired -> "登录状态已失效，请重新登录"
        AppLoadFailure.Offline -> "网络暂时不可用，请检查网络后重试"
        AppLoadFailure.Maintenance -> "服务暂时不可用，请稍后再试"
        AppLoadFailure.LoadFailed -> "暂时无法加载，请稍后重试"
    }
