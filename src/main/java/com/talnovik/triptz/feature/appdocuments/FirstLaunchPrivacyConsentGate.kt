/*
 * Keeps private RowScope composable lambdas, each rendering one fixed Chinese label, in the shape
 * a Material3 button's content slot takes.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The reject label reads as disagree and exit.
 */
private val firstLaunchConsentRejectText: @Composable RowScope.() -> Unit = {
    Text("不同意并退出")
}

private val firstLaunchConsentAcceptText: @Composable RowScope.() -> Unit = {
    Text("同意并继续")
}

private val firstLaunchPrivacyPolicyLinkText: @Composable RowScope.() -> Unit = {
    Text("阅读《隐私政策》")
}

private val firstLaunchUserAgreementLinkText: @Composable RowScope.() -> Unit = {
    Text("阅读《用户服务协议》")
}
