package com.talnovik.triptz.feature.share

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

/**
 * Share destinations, each carrying the WeChat SDK scene constant sent with the request.
 */
enum class WechatShareTarget(val scene: Int) {
    Session(SendMessageToWX.Req.WXSceneSession),
    Timeline(SendMessageToWX.Req.WXSceneTimeline)
}
