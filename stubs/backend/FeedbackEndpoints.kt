// Stands in for the app's backend: the feedback types and feedback submissions of signed-in users.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class FeedbackEndpoints(private val clock: Clock) {
    class Feedback(val id: String, val userId: String, val typeCode: String, val content: String, val contactValue: String?)

    private val types = listOf("bug" to "故障问题", "experience" to "体验建议", "content" to "内容纠错", "feature" to "功能需求")
    val submissions = mutableListOf<Feedback>()

    fun register(router: Router) {
        router.get("api/me/feedback/types") { call ->
            call.requireUser()
            JsonArray(
                types.mapIndexed { index, (code, name) ->
                    buildJsonObject {
                        put("code", code)
                        put("name", name)
                        put("sort", index)
                    }
                },
            )
        }
        router.post("api/me/feedback") { call ->
            val user = call.requireUser()
            val body = call.body
            val typeCode = body.requireString("typeCode")
            if (types.none { it.first == typeCode }) badRequest("反馈类型不正确")
            val content = body.requireString("content").trim()
            if (content.length !in 10..2000) badRequest("反馈内容需为 10-2000 字")
            val feedback = Feedback(UUID.randomUUID().toString(), user.id, typeCode, content, body.string("contactValue"))
            submissions.add(feedback)
            buildJsonObject {
                put("id", feedback.id)
                put("status", 0)
                put("createdAt", clock.instant().toString())
            }
        }
    }
}
