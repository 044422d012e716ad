/*
 * Maps each AppDocumentLink to a short Chinese summary and a URL on the site host, and checks
 * candidate document URLs against that host. officialAppDocumentUrl is the core check. The
 * fallback helper, the navigation guard and the consent checks in AppDocumentModels all go through
 * it. Its requireImmutable flag chooses between also accepting the document's public path and
 * accepting only a revision path that isImmutableDocumentPath allows.
 */
package com.talnovik.triptz.feature.appdocuments

import java.net.URI

/**
 * Lowest version code at which the privacy policy and user service agreement must come from a
 * revision-specific URL; see requiresAudienceSelectedAppDocument.
 */
const val FIRST_AUDIENCE_POLICY_ANDROID_VERSION_CODE = 8

/**
 * The when has no else branch, so adding an AppDocumentLink value needs a summary here before the
 * code compiles.
 */
fun appDocumentSummary(link: AppDocumentLink): String =
    when (link) {
        AppDocumentLink.PrivacyPolicy ->
            "我们会按隐私政策说明收集和使用你的手机号、登录状态及必要设备信息，用于账号注册、登录安全和服务通知。"

        AppDocumentLink.UserServiceAgreement ->
            "使用走起服务前，请确认你已了解账号注册、内容发布、交易预约和平台服务规则。"

        AppDocumentLink.MembershipServiceAgreement ->
            "购买会员前，请确认套餐价格、有效期、权益、续费和售后处理规则。"

        AppDocumentLink.CommunityGuidelines ->
            "发布内容与互动前，请遵守社区安全规范。"

        AppDocumentLink.ThirdPartySdkList ->
            "查看客户端使用的第三方 SDK、处理目的和数据范围。"

        AppDocumentLink.PersonalInformationList ->
            "查看服务各场景收集的个人信息类型、目的与方式。"

        AppDocumentLink.AccountDeletion ->
            "查看注销条件、处理范围、预计时限与依法留存事项。"

        AppDocumentLink.Contact ->
            "查看隐私、安全举报和数据权利请求的联系渠道。"
    }

/**
 * The base is accepted only as https on the site host (www or bare, any case), on the default
 * port, with no user info, query or fragment and an empty or root path. Both branches yield the
 * base without a trailing slash, so the result is that base followed by publicPath.
 */
fun AppDocumentLink.publicUrl(baseUrl: String = "https://www.sitehost.example/"): String {
    val parsed = runCatching { URI(baseUrl.trim()) }.getOrNull()
    val canonicalBase = if (
        parsed?.scheme == "https" &&
        parsed.host?.lowercase() in setOf("sitehost.example", "www.sitehost.example") &&
        (parsed.port == -1 || parsed.port == 443) &&
        parsed.userInfo == null &&
        (parsed.path.isNullOrEmpty() || parsed.path == "/") &&
        parsed.query == null &&
        parsed.fragment == null
    ) {
        "https://www.sitehost.example"
    } else {
        "https://www.sitehost.example/".trimEnd(*charArrayOf('/'))
    }
    return "$canonicalBase$publicPath"
}

/**
 * Returns the normalized candidate when it is the document's public or immutable URL, otherwise
 * the default public URL, so the result is never null.
 */
fun officialAppDocumentUrlOrFallback(candidate: String?, fallback: AppDocumentLink): String =
    officialAppDocumentUrl(candidate, fallback, false) ?: fallback.publicUrl()

fun officialAppDocumentUrl(
    candidate: String?,
    document: AppDocumentLink,
    requireImmutable: Boolean,
): String? {
    // A null or unparseable candidate leaves uri null, which makes the whole result null.
    val uri = candidate?.let { runCatching { URI(it) }.getOrNull() }
    val path = uri?.path.orEmpty()
    // rawPath differs from path when the path holds percent escapes, so any encoded path is
    // rejected below.
    val rawPath = uri?.rawPath.orEmpty()
    val canonicalPublicPath = path == document.publicPath
    val immutablePath = isImmutableDocumentPath(path, document)
    // With requireImmutable only a revision path passes; otherwise the plain public path passes
    // too.
    val acceptable = if (requireImmutable) immutablePath else canonicalPublicPath || immutablePath
    return uri?.takeIf {
        it.scheme == "https" &&
            it.host?.lowercase() in setOf("sitehost.example", "www.sitehost.example") &&
            (it.port == -1 || it.port == 443) &&
            it.userInfo == null &&
            rawPath == path &&
            acceptable &&
            it.query == null &&
            it.fragment == null
    }?.let { URI("https", null, "www.sitehost.example", -1, it.path, null, null).toASCIIString() }
}

/**
 * True only for the two audience-managed documents when versionCode is at least 8. With the
 * default 13 both return true; versionCode 7 gives false.
 */
fun requiresAudienceSelectedAppDocument(document: AppDocumentLink, versionCode: Int = 13): Boolean =
    document.isAudienceManaged && versionCode >= FIRST_AUDIENCE_POLICY_ANDROID_VERSION_CODE

val AppDocumentLink.isAudienceManaged: Boolean
    get() = this == AppDocumentLink.PrivacyPolicy ||
        this == AppDocumentLink.UserServiceAgreement

fun isAllowedAppDocumentNavigation(
    candidate: String?,
    sourceUrl: String,
    document: AppDocumentLink,
    requireImmutable: Boolean,
): Boolean {
    if (candidate == null) return false
    val uri = runCatching { URI(candidate) }.getOrNull()
        ?: return false
    // Query, user info and escaped paths are refused up front. A fragment is not checked here and
    // is dropped by the rebuild below, so a URL with a fragment can still pass.
    if (uri.query != null || uri.userInfo != null || uri.rawPath != uri.path) return false
    val canonical = runCatching {
        URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toASCIIString()
    }.getOrNull() ?: return false
    val officialEncoded = officialAppDocumentUrl(canonical, document, requireImmutable) ?: return false
    // For immutable documents, navigation must reach exactly the normalized URL of the page
    // already shown, and any other revision is refused.
    if (requireImmutable && officialEncoded != sourceUrl) return false
    return true
}

/**
 * Only 64 lowercase hex characters pass; uppercase hex and null return false.
 */
fun isValidContentSha256(value: String?): Boolean =
    value?.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

// Accepts "<publicPath><revision>/" where the revision is a single ASCII path segment.
private fun isImmutableDocumentPath(path: String, document: AppDocumentLink): Boolean {
    // For example, publicPath + "v3/" yields id "v3" and passes, while publicPath + "v3/x/" leaves
    // a slash in the id and fails.
    if (!path.startsWith(document.publicPath) || !path.endsWith('/')) return false
    val id = path.removePrefix(document.publicPath).removeSuffix("/")
    return id.isNotBlank() && '/' !in id && id.length <= 96 && id.all {
        it.code <= 0x7F && (it.isLetterOrDigit() || it in setOf('-', '_', '.'))
    }
}
