package com.talnovik.triptz.feature.share

/**
 * Outcomes of WechatShareManager.share. Started means only that sendReq succeeded.
 */
enum class WechatShareResult {
    Started,
    WechatUnavailable,
    AppIdMissing,
    SendFailed
}
