// Stands in for the app's backend: the signed-in user's profile, its avatar and background uploads, and push-device registrations.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class ProfileEndpoints(private val clock: Clock) {
    private class Profile(
        var nickName: String,
        var realName: String? = null,
        var bio: String? = null,
        var phone: String? = null,
        var email: String? = null,
        var avatar: String? = null,
        var backgroundImage: String? = null,
    )

    private class Image(val ownerId: String, val contentType: String, val bytes: ByteArray)

    private class PushDevice(val id: String, val body: JsonObject, var lastSeenAtUtc: String)

    private val profiles = mutableMapOf<String, Profile>()
    private val images = mutableMapOf<String, Image>()
    private val pushDevices = mutableMapOf<String, MutableList<PushDevice>>()

    private fun profileOf(user: StubUser): Profile =
        profiles.getOrPut(user.id) { Profile(nickName = user.displayName, phone = user.phoneNumber) }

    private fun imageUrl(call: Call, fileId: String?): String? =
        fileId?.let { "http://${call.header("Host")}/api/open/profile-images/$it" }

    fun register(router: Router) {
        router.get("api/me/profile") { call ->
            val user = call.requireUser()
            profileOf(user).toJson(user, call)
        }
        router.put("api/me/profile") { call ->
            val user = call.requireUser()
            val body = call.body
            val nickName = body.requireString("nickName").trim()
            if (nickName.isEmpty() || nickName.length > 12) badRequest("昵称需为 1-12 个字")
            val realName = body.string("realName")?.trim()?.ifEmpty { null }
            if ((realName?.length ?: 0) > 12) badRequest("姓名最多 12 个字")
            val bio = body.string("bio")?.trim()?.ifEmpty { null }
            if ((bio?.length ?: 0) > 80) badRequest("简介最多 80 个字")
            val email = body.string("email")?.trim()?.ifEmpty { null }
            if (email != null && !EmailPattern.matches(email)) badRequest("邮箱格式不正确")
            val avatar = body.string("avatar")
            val backgroundImage = body.string("backgroundImage")
            listOfNotNull(avatar, backgroundImage).forEach { fileId ->
                if (images[fileId]?.ownerId != user.id) badRequest("图片不存在")
            }
            profileOf(user).apply {
                this.nickName = nickName
                this.realName = realName
                this.bio = bio
                this.phone = body.string("phone")?.ifEmpty { null }
                this.email = email
                this.avatar = avatar
                this.backgroundImage = backgroundImage
            }
            null
        }
        router.post("api/me/profile/avatar") { call -> upload(call) }
        router.post("api/me/profile/background-image") { call -> upload(call) }
        router.getRaw("api/open/profile-images/{fileId}") { call ->
            val image = images[call.path("fileId")] ?: notFound("文件不存在")
            RawBody(image.contentType, image.bytes)
        }
        router.get("api/me/push-devices") { call ->
            val user = call.requireUser()
            JsonArray(pushDevices[user.id].orEmpty().map { it.toJson(user) })
        }
        router.put("api/me/push-devices") { call ->
            val user = call.requireUser()
            val body = call.body
            val token = body.requireString("deviceToken")
            val devices = pushDevices.getOrPut(user.id) { mutableListOf() }
            devices.removeAll { it.body.string("deviceToken") == token }
            val device = PushDevice(UUID.randomUUID().toString(), body, clock.instant().toString())
            devices.add(device)
            device.toJson(user)
        }
    }

    private fun upload(call: Call): JsonObject {
        val user = call.requireUser()
        val file = call.multipartFile("file") ?: badRequest("缺少文件")
        if (!file.contentType.startsWith("image/")) badRequest("请上传图片")
        val fileId = UUID.randomUUID().toString()
        images[fileId] = Image(user.id, file.contentType, file.bytes)
        return buildJsonObject {
            put("fileId", fileId)
            put("url", imageUrl(call, fileId))
        }
    }

    private fun Profile.toJson(user: StubUser, call: Call) = buildJsonObject {
        put("id", user.id)
        put("userName", user.phoneNumber)
        put("displayName", realName ?: nickName)
        put("nickName", nickName)
        put("realName", realName)
        put("bio", bio)
        put("phone", phone)
        put("email", email)
        put("avatar", avatar)
        put("avatarUrl", imageUrl(call, avatar))
        put("backgroundImage", backgroundImage)
        put("backgroundImageUrl", imageUrl(call, backgroundImage))
        put("roleCodes", JsonArray(listOf(JsonPrimitive("user"))))
    }

    private fun PushDevice.toJson(user: StubUser) = buildJsonObject {
        val token = body.string("deviceToken").orEmpty()
        put("id", id)
        put("userId", user.id)
        put("platformType", body["platformType"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0)
        put("deviceTokenMasked", token.take(4) + "****")
        put("alias", body.string("alias"))
        put("aliasType", body.string("aliasType"))
        put("deviceId", body.string("deviceId"))
        put("appVersion", body.string("appVersion"))
        put("deviceModel", body.string("deviceModel"))
        put("manufacturer", body.string("manufacturer"))
        put("notificationsEnabled", body["notificationsEnabled"]?.jsonPrimitive?.booleanOrNull ?: true)
        put("status", 1)
        put("lastSeenAtUtc", lastSeenAtUtc)
    }

    private companion object {
        val EmailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
