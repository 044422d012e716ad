/*
 * Sends a SharePayload to WeChat as a webpage message and passes WeChat callback intents to a
 * caller's handler. Both entry points create and register an API client from the build-time app id
 * on every call, and both stop early when that id is blank. share reports its outcome as a
 * WechatShareResult. The message thumbnail is made from the app icon.
 */
package com.talnovik.triptz.feature.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.talnovik.triptz.BuildConfig
import java.io.ByteArrayOutputStream

object WechatShareManager {
    fun share(
        context: Context,
        payload: SharePayload,
        target: WechatShareTarget
    ): WechatShareResult {
        val appId = BuildConfig.WECHAT_APP_ID.trim()
        // Checked before any SDK call, so a missing id yields AppIdMissing without touching
        // WeChat.
        if (appId.isBlank()) return WechatShareResult.AppIdMissing

        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) return WechatShareResult.WechatUnavailable

        val message = WXMediaMessage(WXWebpageObject(payload.webpageUrl)).apply {
            // A blank title falls back to "Triptz". The description is the payload's capped value.
            title = payload.title.trim().ifBlank { "Triptz" }
            description = payload.normalizedDescription
            thumbData = defaultThumbData(context)
        }
        val request = SendMessageToWX.Req().apply {
            // The current time in milliseconds keeps each request's transaction id distinct
            // between calls.
            transaction = "triptz_share_${System.currentTimeMillis()}"
            this.message = message
            scene = target.scene
        }

        // Started means only that sendReq returned true, not that the user finished sharing.
        return if (api.sendReq(request)) WechatShareResult.Started else WechatShareResult.SendFailed
    }

    fun handleIntent(context: Context, intent: Intent?, handler: IWXAPIEventHandler): Boolean {
        val appId = BuildConfig.WECHAT_APP_ID.trim()
        // Returns false, meaning the intent was not handled, when there is no app id or no intent.
        if (appId.isBlank() || intent == null) return false
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api.registerApp(appId)
        return api.handleIntent(intent, handler)
    }

    /**
     * Returns null when the icon cannot be decoded or the JPEG still exceeds THUMB_MAX_BYTES.
     */
    private fun defaultThumbData(context: Context): ByteArray? {
        val source = BitmapFactory.decodeResource(context.resources, context.applicationInfo.icon) ?: return null
        val scaled = Bitmap.createScaledBitmap(source, THUMB_SIZE_PX, THUMB_SIZE_PX, true)
        return ByteArrayOutputStream().use { output ->
            // Step down JPEG quality until the thumbnail fits THUMB_MAX_BYTES or quality gets too low.
            var quality = 88
            // Quality steps through 88, 76, 64, 52 and 40. The loop ends as soon as the output
            // fits, or after the attempt at 40.
            do {
                output.reset()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                quality -= 12
            } while (output.size() > THUMB_MAX_BYTES && quality >= 40)
            // createScaledBitmap can return the source itself, so the scaled bitmap is recycled
            // only when it is a separate object.
            if (scaled != source) {
                scaled.recycle()
            }
            source.recycle()
            output.toByteArray().takeIf { it.size <= THUMB_MAX_BYTES }
        }
    }

    private const val THUMB_SIZE_PX = 96
    private const val THUMB_MAX_BYTES = 32 * 1024
}
