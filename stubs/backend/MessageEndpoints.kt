// Stands in for the app's backend: the message center (summary, system notifications and their read state) and the IM
// conversations of signed-in users (history, read receipts, idempotent text and image sends, image uploads, bootstrap).
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class MessageEndpoints(
    private val clock: Clock,
    /** Told of each new message, once per member other than its sender, with the event the hub pushes. */
    private val onMessage: (recipientId: String, event: JsonObject) -> Unit = { _, _ -> },
) {
    private class Notification(val id: String, val title: String, val content: String, val createdAt: String, var readAtUtc: String? = null)

    private class Image(val fileId: String, val ownerId: String, val fileName: String, val contentType: String, val bytes: ByteArray)

    private class Message(
        val id: String,
        val senderId: String,
        val type: Int,
        val text: String?,
        val sentAtUtc: String,
        val clientMessageId: String?,
        val imageIds: List<String> = emptyList(),
    )

    private class Conversation(
        val id: String,
        val memberIds: List<String>,
        val peerName: String,
        val businessLabel: String,
        val messages: MutableList<Message> = mutableListOf(),
        val lastReadMessageId: MutableMap<String, String> = mutableMapOf(),
    )

    private val notifications = mutableMapOf<String, MutableList<Notification>>()
    private val conversations = mutableListOf<Conversation>()
    private val images = mutableMapOf<String, Image>()

    /** The user who last opened (loaded, read or wrote in) a conversation, and that conversation's id. */
    private var lastOpened: Pair<String, String>? = null

    private fun now() = clock.instant().toString()

    /** Every user starts with two unread notices and one chat with the travel service. */
    private fun seed(user: StubUser) {
        if (notifications.containsKey(user.id)) return
        notifications[user.id] = mutableListOf(
            Notification("notice-${UUID.randomUUID()}", "欢迎来到 Triptz", "完善资料后，向导和同行者能更快认识你。", "2026-05-01T08:00:00Z"),
            Notification("notice-${UUID.randomUUID()}", "内容审核通过", "你发布的《西湖一日》已通过审核。", "2026-05-02T09:30:00Z"),
        )
        val conversation = Conversation("conv-${UUID.randomUUID()}", listOf(user.id, ServiceUserId), "阿青向导", "杭州一日向导")
        repeat(3) { index ->
            conversation.messages.add(
                Message("msg-${UUID.randomUUID()}", ServiceUserId, TextType, "你好，这是第 ${index + 1} 条行程说明。", "2026-05-03T0${index + 1}:00:00Z", null),
            )
        }
        conversations.add(conversation)
    }

    /** The travel service's chat account, the peer of every seeded conversation; a user like any other for blocks. */
    fun peer(id: String): StubUser? = if (id == ServiceUserId) StubUser(ServiceUserId, "13000000000", "阿青向导") else null

    /** Adds a system notice for [user]. */
    fun notify(user: StubUser, title: String, content: String) {
        seed(user)
        notifications.getValue(user.id).add(0, Notification("notice-${UUID.randomUUID()}", title, content, now()))
    }

    /** The peer of [user]'s first conversation writes [text]. */
    fun peerSays(user: StubUser, text: String) {
        seed(user)
        val userId = user.id
        val conversation = conversations.first { userId in it.memberIds }
        val sender = conversation.memberIds.first { it != userId }
        val message = Message("msg-${UUID.randomUUID()}", sender, TextType, text, now(), null)
        conversation.messages.add(message)
        conversation.announce(message)
    }

    /** The other member of the conversation last opened writes [text] there; false when none was opened. */
    fun peerSaysInOpenConversation(text: String): Boolean {
        val (userId, conversationId) = lastOpened ?: return false
        val conversation = conversations.first { it.id == conversationId }
        val message = Message("msg-${UUID.randomUUID()}", conversation.memberIds.first { it != userId }, TextType, text, now(), null)
        conversation.messages.add(message)
        conversation.announce(message)
        return true
    }

    private fun Conversation.announce(message: Message) {
        val event = buildJsonObject {
            put("eventType", "message.created")
            put("imConversationId", id)
            put("messageId", message.id)
        }
        memberIds.filter { it != message.senderId }.forEach { onMessage(it, event) }
    }

    private fun Conversation.unreadFor(userId: String): Int {
        val lastRead = lastReadMessageId[userId]?.let { id -> messages.indexOfFirst { it.id == id } } ?: -1
        return messages.drop(lastRead + 1).count { it.senderId != userId }
    }

    private fun conversationFor(call: Call, user: StubUser): Conversation =
        (conversations.firstOrNull { it.id == call.path("id") && user.id in it.memberIds } ?: notFound("会话不存在"))
            .also { lastOpened = user.id to it.id }

    fun register(router: Router) {
        router.get("api/me/message-center/summary") { call ->
            val user = call.requireUser().also(::seed)
            buildJsonObject {
                put("imUnreadCount", conversations.filter { user.id in it.memberIds }.sumOf { it.unreadFor(user.id) })
                put("notificationUnreadCount", notifications[user.id].orEmpty().count { it.readAtUtc == null })
            }
        }
        router.get("api/me/notifications") { call ->
            val user = call.requireUser().also(::seed)
            call.paged(notifications[user.id].orEmpty()) { it.toJson() }
        }
        router.post("api/me/notifications/{id}/read") { call ->
            val user = call.requireUser().also(::seed)
            val notification = notifications[user.id].orEmpty().firstOrNull { it.id == call.path("id") } ?: notFound("消息不存在")
            if (notification.readAtUtc == null) notification.readAtUtc = now()
            null
        }
        router.post("api/me/notifications/read-all") { call ->
            val user = call.requireUser().also(::seed)
            notifications[user.id].orEmpty().filter { it.readAtUtc == null }.forEach { it.readAtUtc = now() }
            null
        }
        router.get("api/me/im/bootstrap") { call ->
            call.requireUser()
            buildJsonObject {
                put("providerType", 1)
                // The realtime hub (ImHub) pushes "im-event"; loading on refresh and on opening stays the fallback.
                put("transport", "SignalR")
                put("hubPath", "hubs/im")
                put("supportsIdempotentSend", true)
                put("pollingFallbackEnabled", true)
                put("textMaxLength", TextMaxLength)
                put("pollIntervalSeconds", 5)
                put("pollMaxIntervalSeconds", 30)
                put("reconnectBaseSeconds", 1)
                put("reconnectMaxSeconds", 30)
                put("eventDebounceMilliseconds", 300)
                put("supportsImageMessages", true)
            }
        }
        router.get("api/me/im/image-policy") { call ->
            call.requireUser()
            buildJsonObject {
                put("maxImageCount", MaxImageCount)
                put("maxImageSizeBytes", MaxImageBytes)
                put("uploadValidMinutes", 30)
                put("dailyUploadLimit", 100)
                put("allowedContentTypes", JsonArray(ImageTypes.map(::JsonPrimitive)))
            }
        }
        router.get("api/me/im/conversations") { call ->
            val user = call.requireUser().also(::seed)
            val keyword = call.query("keyword")
            call.paged(
                conversations.filter { user.id in it.memberIds && (keyword == null || it.peerName.contains(keyword) || it.businessLabel.contains(keyword)) },
            ) { it.toJson(user.id) }
        }
        router.get("api/me/im/conversations/{id}/messages") { call ->
            val user = call.requireUser()
            val conversation = conversationFor(call, user)
            val beforeId = call.query("beforeMessageId")
            val visible = conversation.messages.let { all ->
                val end = beforeId?.let { id -> all.indexOfFirst { it.id == id }.takeIf { it >= 0 } } ?: all.size
                all.take(end)
            }
            // Newest first, as the app pages backwards through history.
            call.paged(visible.asReversed()) { it.toJson(conversation, user.id, call) }
        }
        router.post("api/me/im/conversations/{id}/messages") { call ->
            val user = call.requireUser()
            val conversation = conversationFor(call, user)
            val content = call.body.requireString("content").trim()
            if (content.isEmpty() || content.length > TextMaxLength) badRequest("消息内容需为 1-$TextMaxLength 字")
            send(conversation, user, call.body.requireString("clientMessageId"), TextType, content, emptyList()).toJson(conversation, user.id, call)
        }
        router.post("api/me/im/conversations/{id}/image-messages") { call ->
            val user = call.requireUser()
            val conversation = conversationFor(call, user)
            val fileIds = call.body.requireStringList("fileIds")
            if (fileIds.isEmpty() || fileIds.size > MaxImageCount) badRequest("图片数量不正确")
            if (fileIds.any { images[it]?.ownerId != user.id }) badRequest("图片不存在或已过期")
            send(conversation, user, call.body.requireString("clientMessageId"), ImageType, null, fileIds).toJson(conversation, user.id, call)
        }
        router.post("api/me/im/conversations/{id}/read") { call ->
            val user = call.requireUser()
            val conversation = conversationFor(call, user)
            conversation.messages.lastOrNull()?.let { conversation.lastReadMessageId[user.id] = it.id }
            null
        }
        router.post("api/me/im/conversations/{id}/read/{messageId}") { call ->
            val user = call.requireUser()
            val conversation = conversationFor(call, user)
            val messageId = call.path("messageId")
            if (conversation.messages.none { it.id == messageId }) notFound("消息不存在")
            conversation.lastReadMessageId[user.id] = messageId
            null
        }
        router.post("api/me/im/image-uploads") { call ->
            val user = call.requireUser()
            val file = call.multipartFile("file") ?: badRequest("缺少文件")
            if (file.contentType !in ImageTypes) badRequest("仅支持 JPG、PNG、WEBP 图片")
            if (file.bytes.size > MaxImageBytes) badRequest("图片过大")
            val image = Image(UUID.randomUUID().toString(), user.id, file.fileName, file.contentType, file.bytes)
            images[image.fileId] = image
            buildJsonObject {
                put("fileId", image.fileId)
                put("originalFileName", image.fileName)
                put("contentType", image.contentType)
                put("size", image.bytes.size)
            }
        }
        router.getRaw("api/open/im/images/{fileId}") { call ->
            val image = images[call.path("fileId")] ?: notFound("文件不存在")
            RawBody(image.contentType, image.bytes)
        }
    }

    /** A repeated clientMessageId returns the message already stored instead of sending twice. */
    private fun send(conversation: Conversation, user: StubUser, clientMessageId: String, type: Int, text: String?, imageIds: List<String>): Message {
        conversation.messages.firstOrNull { it.senderId == user.id && it.clientMessageId == clientMessageId }?.let { return it }
        val message = Message("msg-${UUID.randomUUID()}", user.id, type, text, now(), clientMessageId, imageIds)
        conversation.messages.add(message)
        conversation.lastReadMessageId[user.id] = message.id
        conversation.announce(message)
        return message
    }

    private fun Notification.toJson() = buildJsonObject {
        put("id", id)
        put("title", title)
        put("content", content)
        put("channel", 1)
        put("status", if (readAtUtc == null) 1 else 4)
        put("createdAt", createdAt)
        put("readAtUtc", readAtUtc)
    }

    private fun Conversation.toJson(userId: String): JsonObject = buildJsonObject {
        val last = messages.lastOrNull()
        put("id", id)
        put("providerType", 1)
        put("conversationType", 1)
        put("businessType", 1)
        put("businessId", id)
        put("externalConversationId", "ext-$id")
        put("clientScene", "p2p")
        put("lastMessagePreview", last?.let { it.text ?: "[图片]" })
        put("lastMessageAtUtc", last?.sentAtUtc)
        put("peerDisplayName", peerName)
        put("businessLabel", businessLabel)
        put("unreadCount", unreadFor(userId))
        put("lastReadMessageId", lastReadMessageId[userId])
        put("canSend", true)
    }

    private fun Message.toJson(conversation: Conversation, userId: String, call: Call): JsonObject = buildJsonObject {
        put("id", id)
        put("imConversationId", conversation.id)
        put("externalMessageId", "ext-$id")
        put("senderAccountId", senderId)
        put("messageType", type)
        put("contentPreview", text ?: "[图片]")
        put("sentAtUtc", sentAtUtc)
        put("isMine", senderId == userId)
        put("clientMessageId", clientMessageId)
        put("senderUserId", senderId)
        put(
            "attachments",
            JsonArray(imageIds.map { fileId -> buildJsonObject { put("accessUrl", "http://${call.header("Host")}/api/open/im/images/$fileId") } }),
        )
    }

    companion object {
        private const val ServiceUserId = "service-guide-aqing"
        private const val TextType = 1
        private const val ImageType = 2
        private const val TextMaxLength = 500
        private const val MaxImageCount = 9
        private const val MaxImageBytes = 10L * 1024 * 1024
        private val ImageTypes = listOf("image/jpeg", "image/png", "image/webp")
    }
}
