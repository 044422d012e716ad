/*
 * Handles both a fresh launch and a new intent delivered to an existing instance, and finishes
 * after each one, so no screen of its own stays open.
 */
package com.talnovik.triptz.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talnovik.triptz.feature.share.WechatShareManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat's callback activity: WeChat starts `<package>.wxapi.WXEntryActivity` after a share. The
 * intent goes to [WechatShareManager.handleIntent] and the activity closes again.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent in step with the newest one, so later reads of
        // intent see it.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        WechatShareManager.handleIntent(this, intent, this)
        finish()
    }

    /**
     * Both callbacks ignore what they receive, so no request or response goes any further from
     * this class.
     */
    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) = Unit
}
