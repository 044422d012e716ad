/*
 * Yields an owner only for a restored, logged-in state with a positive generation and a non-blank
 * identity, with the identity trimmed.
 */
package com.talnovik.triptz.core.auth

/** 认证代次和用户身份共同构成会话 owner 标识。 */
data class AuthSessionOwner(
    val authGeneration: Long,
    val userIdentity: String,
)

/** 从完整认证快照提取 owner；本地恢复态缺少身份时不能产生 owner。 */
fun AuthSessionState.ownerOrNull(): AuthSessionOwner? {
    val identity = userIdentity?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return if (isLoggedIn && hasRestored && authGeneration > 0) {
        AuthSessionOwner(authGeneration, identity)
    } else {
        null
    }
}
