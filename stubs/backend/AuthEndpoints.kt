// Stands in for the app's backend: SMS login, access and refresh tokens, and the signed-in user.
package com.talnovik.triptz.stubs.backend

import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

data class StubUser(val id: String, val phoneNumber: String, val displayName: String)

internal class AuthEndpoints(
    private val documents: AppDocumentEndpoints,
    private val clock: Clock,
    private val log: (String) -> Unit,
) {
    private class SmsCode(val code: String, val expiresAt: Instant)
    private class AccessToken(val userId: String, var expiresAt: Instant)

    var accessTokenLifetime: Duration = Duration.ofHours(2)
    private val random = SecureRandom()
    private val smsCodes = HashMap<String, SmsCode>()
    private val users = LinkedHashMap<String, StubUser>()
    private val accessTokens = HashMap<String, AccessToken>()
    private val refreshTokens = HashMap<String, String>()

    fun register(router: Router) {
        router.post("api/app-auth/sms-codes") { call ->
            sendSmsCode(call.body.requireString("phoneNumber"))
            null
        }
        router.post("api/app-auth/login") { call -> login(call.body) }
        router.post("api/auth/refresh") { call ->
            val userId = refreshTokens.remove(call.body.requireString("refreshToken")) ?: unauthorized()
            issueSession(users.getValue(userId))
        }
    }

    fun lastSmsCode(phoneNumber: String): String? = smsCodes[phoneNumber]?.code

    /** The signed-up user with [phoneNumber]. */
    fun userByPhone(phoneNumber: String): StubUser = users.values.first { it.phoneNumber == phoneNumber }

    fun expireAccessTokens() {
        val now = clock.instant()
        accessTokens.values.forEach { it.expiresAt = now }
    }

    fun userById(id: String): StubUser? = users[id]

    fun userFor(accessToken: String): StubUser? =
        accessTokens[accessToken]?.takeIf { clock.instant().isBefore(it.expiresAt) }?.let { users[it.userId] }

    private fun sendSmsCode(phoneNumber: String) {
        requirePhoneNumber(phoneNumber)
        val code = "%06d".format(random.nextInt(1_000_000))
        smsCodes[phoneNumber] = SmsCode(code, clock.instant().plus(SmsCodeLifetime))
        // No SMS leaves this stub: the code is only kept in memory and written to the log, and
        // tests read it back through lastSmsCode.
        log("SMS code for $phoneNumber: $code")
    }

    private fun login(body: JsonObject): JsonObject {
        val phoneNumber = body.requireString("phoneNumber").also(::requirePhoneNumber)
        val code = body.requireString("code")
        val consentRevisionIds = body.requireStringList("consentRevisionIds")
        body.requireString("sourcePlatform")
        body.requireString("appVersion")
        body.requireInt("versionCode")
        val issued = smsCodes[phoneNumber]?.takeIf { clock.instant().isBefore(it.expiresAt) }
            ?: badRequest("验证码已失效，请重新获取")
        if (issued.code != code) badRequest("验证码错误，请重新输入")
        if (!consentRevisionIds.containsAll(documents.requiredRevisionIds())) {
            badRequest("请先阅读并同意最新的用户服务协议和隐私政策")
        }
        smsCodes.remove(phoneNumber)
        val user = users.values.firstOrNull { it.phoneNumber == phoneNumber }
            ?: StubUser("user-${users.size + 1}", phoneNumber, "用户${phoneNumber.takeLast(4)}")
                .also { users[it.id] = it }
        documents.accept(user.id, consentRevisionIds)
        return issueSession(user)
    }

    /** New access and refresh tokens for [user], in the LoginResult shape (refresh reads the token fields of it). */
    private fun issueSession(user: StubUser): JsonObject {
        val accessToken = newToken("at")
        val refreshToken = newToken("rt")
        val expiresAt = clock.instant().plus(accessTokenLifetime)
        accessTokens[accessToken] = AccessToken(user.id, expiresAt)
        refreshTokens[refreshToken] = user.id
        return buildJsonObject {
            put("accessToken", accessToken)
            put("refreshToken", refreshToken)
            put("expiresAtUtc", expiresAt.toString())
            putJsonObject("user") {
                put("id", user.id)
                put("userName", user.phoneNumber)
                put("displayName", user.displayName)
            }
        }
    }

    private fun newToken(prefix: String): String =
        prefix + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun requirePhoneNumber(phoneNumber: String) {
        if (!PhonePattern.matches(phoneNumber)) badRequest("请输入正确的手机号")
    }

    private companion object {
        val PhonePattern = Regex("^1[3-9]\\d{9}$")
        val SmsCodeLifetime: Duration = Duration.ofMinutes(5)
    }
}
