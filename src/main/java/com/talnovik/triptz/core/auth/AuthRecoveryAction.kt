package com.talnovik.triptz.core.auth

import java.net.URI

/**
 * Action to continue after a silent session restore or login succeeds.
 * 登录成功或静默恢复后要继续执行的动作。
 */
sealed interface AuthRecoveryAction {
    /**
     * Navigate into one bottom tab.
     * 进入某个底部 tab。
     */
    data class NavigateToTab(
        val tabRoute: String,
    ) : AuthRecoveryAction

    /**
     * Navigate to the publish entry page.
     * 跳转到发布入口。
     */
    data object Publish : AuthRecoveryAction

    /**
     * Navigate to the buyer booking center.
     * 跳转到买家预约中心。
     */
    data class GuideBuyerBooking(
        val bookingId: String?,
    ) : AuthRecoveryAction

    /**
     * Navigate to the guide workbench.
     * 跳转到导游工作台。
     */
    data object GuideWorkbench : AuthRecoveryAction

    /**
     * Navigate to the guide application page.
     * 跳转到申请成为导游页。
     */
    data object GuideApplication : AuthRecoveryAction

    /**
     * Navigate to the booking composer with optional prefilled arrangement data.
     * 跳转到预约发起页，并带上已知的预约编排参数。
     */
    data class GuideBookingComposer(
        override val slug: String,
        val preferredStartAtUtc: String? = null,
        val preferredDurationHours: Int? = null,
    ) : Guide

    /**
     * Navigate to the consultation composer with the selected guide context preserved.
     * 跳转到咨询发起页，并保留当前选中的导游上下文。
     */
    data class GuideConsultation(
        override val slug: String,
        val guideProfileId: String? = null,
        val guideDisplayName: String? = null,
    ) : Guide

    /**
     * Navigate to the membership center.
     * 跳转到会员中心。
     */
    data object MembershipCenter : AuthRecoveryAction

    /**
     * Navigate to the buyer order list.
     * 跳转到买家订单列表。
     */
    data object MyOrders : AuthRecoveryAction

    /**
     * Navigate to the message center focused on an optional tab/thread context.
     * 跳转到消息中心，并按需聚焦到指定 tab/会话。
     */
    data class MessageCenter(
        val tab: String?,
        val imConversationId: String?,
        val externalConversationId: String?,
    ) : AuthRecoveryAction

    /**
     * Navigate directly to the payment recovery page.
     * 直接跳转到支付恢复页。
     */
    data class PaymentRecovery(
        val orderNo: String,
        val recoveryToken: String?,
    ) : AuthRecoveryAction

    /**
     * Navigate directly to one trip detail page.
     * 直接跳转到指定行程详情页。
     */
    data class TripDetail(
        val tripId: String,
    ) : AuthRecoveryAction

    /**
     * Navigate directly to one trip invitation page.
     * 直接跳转到指定行程邀请页。
     */
    data class TripInvite(
        val shareCode: String,
    ) : AuthRecoveryAction

    /**
     * Targets shown as public detail pages.
     * 公开详情页类的跳转目标。
     */
    sealed interface Home : AuthRecoveryAction

    /**
     * Navigate directly to one shared route detail page.
     * 直接跳转到指定分享路线详情页。
     */
    data class RoutePublicDetail(
        val slug: String,
    ) : Home

    /**
     * Navigate directly to one published article detail page.
     * 直接跳转到指定文章详情页。
     */
    data class ContentPublicDetail(
        val id: String,
    ) : Home

    /**
     * Targets tied to one guide, identified by slug.
     * 与某位导游相关的跳转目标，以 slug 标识。
     */
    sealed interface Guide : AuthRecoveryAction {
        /**
         * Every guide-related target carries a slug, so code can read it without knowing which
         * guide target it holds.
         */
        val slug: String
    }

    /**
     * Navigate directly to one guide's public detail page.
     * 直接跳转到指定导游的公开详情页。
     */
    data class GuidePublicDetail(
        override val slug: String,
    ) : Guide

    /**
     * Only this parser builds targets from URLs; other targets are created directly by callers.
     */
    companion object {
        /**
         * Parse auth continuation targets carried by Triptz deep links.
         * 解析 Triptz deep link 中携带的认证后续跳转意图。
         */
        fun fromDeepLink(rawUrl: String): AuthRecoveryAction? {
            // A malformed URL yields null rather than throwing, so callers treat unparseable links
            // the same as unknown targets.
            val parsedUri = runCatching { URI(rawUrl) }.getOrNull() ?: return null
            // Leading and trailing slashes are trimmed so "/pay/result/" and "pay/result" match
            // the same branch.
            val path = parsedUri.toAppPath().trim('/')
            if (path == "pay/result") {
                // A payment recovery needs an order number; a missing or blank orderNo drops the
                // whole link instead of opening an empty recovery page.
                val orderNo = parsedUri.queryParameter("orderNo")?.takeIf { it.isNotBlank() } ?: return null
                return PaymentRecovery(
                    orderNo = orderNo,
                    recoveryToken = parsedUri.queryParameter("recoveryToken")?.takeIf { it.isNotBlank() },
                )
            }
            // Everything after the prefix becomes the share code, including further slashes, so
            // "trip-invite/a/b" gives "a/b" after decoding.
            if (path.startsWith("trip-invite/")) {
                return path.substringAfter("trip-invite/")
                    .decodeQueryValue()
                    .takeIf { it.isNotBlank() }
                    ?.let(::TripInvite)
            }
            // Prefix checks run in order, so a shorter prefix placed above a longer one would
            // swallow its paths; the share prefixes here do not overlap.
            if (path.startsWith("share/routes/")) {
                return path.substringAfter("share/routes/")
                    .decodeQueryValue()
                    .takeIf { it.isNotBlank() }
                    ?.let(::RoutePublicDetail)
            }
            if (path.startsWith("share/cms/contents/")) {
                return path.substringAfter("share/cms/contents/")
                    .decodeQueryValue()
                    .takeIf { it.isNotBlank() }
                    ?.let(::ContentPublicDetail)
            }
            if (path.startsWith("share/guides/")) {
                return path.substringAfter("share/guides/")
                    .decodeQueryValue()
                    .takeIf { it.isNotBlank() }
                    ?.let(::GuidePublicDetail)
            }
            // An empty segment such as "trips/" decodes to blank and returns null rather than a
            // detail page with no id.
            if (path.startsWith("trips/")) {
                return path.substringAfter("trips/")
                    .decodeQueryValue()
                    .takeIf { it.isNotBlank() }
                    ?.let(::TripDetail)
            }
            // Fixed destinations match the whole path exactly, so "membership/x" falls through to
            // null.
            if (path == "membership") {
                return MembershipCenter
            }
            if (path == "orders") {
                return MyOrders
            }
            if (path == "guide-workbench") {
                return GuideWorkbench
            }
            if (path == "guide-application") {
                return GuideApplication
            }
            if (path == "guide-bookings") {
                // The booking id is optional; a blank value is stored as null so the booking
                // center opens without focusing one booking.
                return GuideBuyerBooking(bookingId = parsedUri.queryParameter("bookingId")?.takeIf { it.isNotBlank() })
            }
            // Paths not listed above, including those for the publish, tab, message and composer
            // targets, are not built from deep links here.
            return null
        }
    }
}
