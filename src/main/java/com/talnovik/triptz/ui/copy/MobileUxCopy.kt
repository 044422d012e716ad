/*
 * Supplies the app's user-facing Chinese copy: fixed notices and labels, plus functions that
 * choose wording from flags or integer status codes. Two private helpers shape caller input. One
 * masks a phone number for the SMS notice, and the other flags error text that carries technical
 * detail so it can be swapped for a generic message. The object holds no state, so every function
 * returns the same text for the same arguments.
 */
package com.talnovik.triptz.ui.copy

object MobileUxCopy {
    /**
     * The phone passes through maskMainlandPhone, so "13812345678" is shown as "138****5678".
     * Input that does not reduce to exactly 11 digits appears unchanged.
     */
    fun smsCodeSentNotice(phone: String): String {
        return "验证码已发送至 ${maskMainlandPhone(phone)}，请留意短信"
    }

    /**
     * Null input, blank input and any message with a listed marker all map to the same generic
     * text. Only other messages reach the user verbatim.
     */
    fun guideConversationError(rawMessage: String?): String {
        // Null becomes an empty string. That string fails every contains check and is then caught
        // by the isBlank branch.
        val message = rawMessage.orEmpty()
        return when {
            message.contains("ABI", ignoreCase = true) -> "聊天服务暂时不可用，请稍后再试"
            message.contains("UnsatisfiedLinkError", ignoreCase = true) -> "聊天服务暂时不可用，请稍后再试"
            message.contains("libc++_shared", ignoreCase = true) -> "聊天服务暂时不可用，请稍后再试"
            message.contains("ALog", ignoreCase = true) -> "聊天服务暂时不可用，请稍后再试"
            containsTechnicalDetail(message) -> "聊天服务暂时不可用，请稍后再试"
            message.isBlank() -> "聊天服务暂时不可用，请稍后再试"
            else -> message
        }
    }

    fun paymentProviderUnavailable(): String {
        return "暂时无法拉起支付，请稍后重试或返回订单中心查看支付状态"
    }

    fun paymentServiceUnavailable(): String {
        return "支付服务暂不可用，请稍后重试，也可返回订单中心查看支付状态"
    }

    fun paymentChannelsLoadError(): String {
        return "暂时无法同步支付方式，请稍后重试，也可返回订单中心查看支付状态"
    }

    fun paymentChannelsEmpty(): String {
        return "当前暂无可用支付方式，请稍后重试，也可先返回订单中心查看订单状态"
    }

    fun guideUnavailableSlot(): String {
        return "当前时段暂不可约，请重新选择服务时间，也可联系向导确认其他时段"
    }

    fun orderStatusLabel(
        orderStatus: Int,
        paymentStatus: Int,
        fulfillmentStatus: Int,
        afterSaleStatus: Int,
    ): String {
        // Branches are tried in order and the first match wins. For example, orderStatus 3 with
        // paymentStatus 1 yields the pending-payment label, because that branch is checked before
        // the completed one. An afterSaleStatus of 1 overrides all other fields.
        return when {
            afterSaleStatus == 1 -> "售后处理中"
            orderStatus == 1 || paymentStatus == 1 -> "待支付"
            orderStatus == 3 || fulfillmentStatus == 4 -> "已完成"
            fulfillmentStatus == 3 -> "服务中"
            paymentStatus == 3 -> "已支付"
            else -> "订单处理中，请稍后查看进展"
        }
    }

    /**
     * Codes 1 to 5 each have their own label, and any other value falls back to a generic "status
     * updating" text.
     */
    fun afterSaleStatusLabel(status: Int): String {
        return when (status) {
            1 -> "售后处理中"
            2 -> "退款已同意"
            3 -> "售后已驳回"
            4 -> "退款已完成"
            5 -> "售后已关闭"
            else -> "售后状态更新中，请稍后查看"
        }
    }

    /**
     * isContent chooses content wording over route wording, and hasFilter chooses "nothing found"
     * over "nothing yet". homeEmptyMessage covers the same four cases so the title and message
     * stay paired.
     */
    fun homeEmptyTitle(isContent: Boolean, hasFilter: Boolean): String {
        return when {
            isContent && hasFilter -> "没有找到相关内容"
            isContent -> "暂时还没有内容"
            hasFilter -> "没有找到相关路线"
            else -> "暂时还没有路线"
        }
    }

    fun homeEmptyMessage(isContent: Boolean, hasFilter: Boolean): String {
        return when {
            isContent && hasFilter -> "换个关键词、地区或分类试试，也可以先看看推荐内容。"
            isContent -> "换个地区逛逛，或稍后再来看看新的旅行分享。"
            hasFilter -> "换个路线主题、地区或关键词试试，更多灵感还在同步。"
            else -> "换个地区看看，或稍后再来发现新的路线。"
        }
    }

    fun savingProfile(): String = "正在保存资料，请稍候"

    fun profileSaved(): String = "资料已保存"

    fun contentDraftSaved(): String = "草稿已保存，稍后可继续编辑"

    fun contentSubmitted(): String = "内容已提交审核，请留意审核结果"

    fun bookingCanceled(): String = "预约已取消，服务时段已释放"

    fun afterSaleSubmitted(): String = "售后申请已提交，可在预约详情查看处理进展"

    fun reviewSubmitted(): String = "评价已提交，审核后会公开展示"

    fun orderEmptyTitle(hasFilter: Boolean): String {
        return if (hasFilter) "没有符合条件的订单" else "还没有订单"
    }

    fun orderEmptyMessage(hasFilter: Boolean): String {
        return if (hasFilter) {
            "换个关键词或状态筛选试试，也可以重置后查看全部订单。"
        } else {
            "向导预约、会员购买和后续物资订单都会汇总在这里。"
        }
    }

    fun tripFilteredEmptyMessage(stageTitle: String): String {
        // stageTitle is inserted verbatim between the Chinese quotation marks.
        return "当前没有处于“$stageTitle”的行程，换个阶段看看或创建新行程。"
    }

    fun guideFilteredEmptyMessage(): String {
        return "没有找到符合条件的向导，换个地区、关键词或标签试试。"
    }

    fun paymentRecoveryError(): String {
        return "暂时无法确认支付结果，请返回订单中心查看支付状态或稍后重试"
    }

    private fun maskMainlandPhone(phone: String): String {
        // Spaces, dashes and other non-digits are dropped before counting. With "+86 13812345678",
        // the 86 counts too, which makes 13 digits.
        val digits = phone.filter(Char::isDigit)
        // On a length mismatch, the original string is returned, not the filtered digits.
        if (digits.length != 11) return phone
        return "${digits.take(3)}****${digits.takeLast(4)}"
    }

    private fun containsTechnicalDetail(message: String): Boolean {
        // Matching is a case-insensitive substring test, so any message containing "im" anywhere,
        // such as one mentioning a timeout, counts as technical.
        val technicalMarkers = listOf("AppKey", "Token", "IM", "SDK", "HTTP")
        return technicalMarkers.any { message.contains(it, ignoreCase = true) }
    }
}
