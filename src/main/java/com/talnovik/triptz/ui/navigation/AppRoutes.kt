/*
 * Holds the navigation route patterns and builds concrete routes from them, percent-encoding each
 * argument so slashes or reserved characters in an id stay inside one segment; the decode helpers
 * reverse encodeRouteSegment on arguments read back. Tab routes come from AppTab, and a route is
 * top-level only when it equals one of them exactly.
 */
package com.talnovik.triptz.ui.navigation

object AppRoutes {
    const val ContentCreate = "content/create"
    const val TripCreate = "trips/create"
    const val TripInviteArgument = "shareCode"
    const val TripInvite = "trips/invite/{$TripInviteArgument}"
    const val TripInviteDeepLink = "triptz://trip-invite/{$TripInviteArgument}"
    const val RouteEditorArgument = "routeId"
    const val RouteEditor = "routes/editor/{$RouteEditorArgument}"
    const val PaymentOrderNoArgument = "paymentOrderNo"
    const val PaymentRecovery = "payment/recovery/{$PaymentOrderNoArgument}"
    const val MessageCenterTabArgument = "tab"
    const val MessageCenterImConversationIdArgument = "imConversationId"
    const val MessageCenterExternalConversationIdArgument = "conversationId"
    const val MessageCenter = "profile/messages"
    /**
     * The pattern lists all three query arguments, while messageCenter emits only the non-blank
     * ones.
     */
    const val MessageCenterRoute = "$MessageCenter?$MessageCenterTabArgument={$MessageCenterTabArgument}&$MessageCenterImConversationIdArgument={$MessageCenterImConversationIdArgument}&$MessageCenterExternalConversationIdArgument={$MessageCenterExternalConversationIdArgument}"
    const val MessageCenterDeepLink = "triptz://messages?$MessageCenterTabArgument={$MessageCenterTabArgument}&$MessageCenterImConversationIdArgument={$MessageCenterImConversationIdArgument}&$MessageCenterExternalConversationIdArgument={$MessageCenterExternalConversationIdArgument}"

    /**
     * Builders fill the same shapes as the patterns above; e.g. routeEditor("a b/c") gives
     * "routes/editor/a%20b%2Fc".
     */
    fun routeEditor(routeId: String): String = "routes/editor/${routeId.encodeRouteSegment()}"

    fun tripInvite(shareCode: String): String = "trips/invite/${shareCode.encodeRouteSegment()}"

    fun paymentRecovery(paymentOrderNo: String): String =
        "payment/recovery/${paymentOrderNo.encodeRouteSegment()}"

    /**
     * Null or blank arguments are dropped rather than sent empty; with none left the bare
     * "profile/messages" route is returned, and messageCenter(tab = "im") gives
     * "profile/messages?tab=im".
     */
    fun messageCenter(
        tab: String? = null,
        imConversationId: String? = null,
        externalConversationId: String? = null,
    ): String {
        val query = buildList {
            if (!tab.isNullOrBlank()) add("$MessageCenterTabArgument=${tab.encodeRouteSegment()}")
            if (!imConversationId.isNullOrBlank()) add("$MessageCenterImConversationIdArgument=${imConversationId.encodeRouteSegment()}")
            if (!externalConversationId.isNullOrBlank()) add("$MessageCenterExternalConversationIdArgument=${externalConversationId.encodeRouteSegment()}")
        }
        return if (query.isEmpty()) MessageCenter else "$MessageCenter?${query.joinToString("&")}"
    }

    /**
     * Null passes through as null, so a missing argument stays missing instead of failing.
     */
    fun decodeRouteId(routeId: String?): String? = routeId?.decodeRouteSegment()

    fun decodeTripInviteShareCode(shareCode: String?): String? = shareCode?.decodeRouteSegment()

    fun decodePaymentOrderNo(paymentOrderNo: String?): String? = paymentOrderNo?.decodeRouteSegment()

    fun decodeMessageCenterTab(tab: String?): String? = tab?.decodeRouteSegment()

    fun decodeMessageCenterImConversationId(id: String?): String? = id?.decodeRouteSegment()

    fun decodeMessageCenterExternalConversationId(id: String?): String? = id?.decodeRouteSegment()

    /**
     * Exact string match only, so a route with arguments or a query never counts as a tab; null
     * yields null.
     */
    fun tabForRoute(route: String?): AppTab? = AppTab.entries.find { it.route == route }

    fun isTopLevelRoute(route: String?): Boolean = tabForRoute(route) != null
}
