/*
 * Supplies the title and description text for each TriptzStateKind, with an optional variant key
 * to narrow it. resolve picks a base Copy through a when over the enum, then swaps in a nested
 * variant Copy if the key matches. Because that when covers every entry and has no else, adding an
 * enum entry forces a new branch here.
 */
package com.talnovik.triptz.ui.brand

object TriptzStateCopyCatalog {
    /**
     * variant is matched exactly against the base Copy's variants map. A null variant and an
     * unknown key both fall back to the base copy.
     */
    fun resolve(kind: TriptzStateKind, variant: String? = null): Copy {
        val base = when (kind) {
            TriptzStateKind.Loading -> Copy("正在整理中", "我先把内容整理好，你不用重复操作。")
            TriptzStateKind.TripEmpty -> Copy("还没有行程", "先放一个想去的地方进来，后面的安排慢慢补。")
            // Only SearchEmpty carries variants. For example, resolve(SearchEmpty, "route")
            // returns the route pair, while resolve(TripEmpty, "route") returns the TripEmpty
            // base, because that map is empty.
            TriptzStateKind.SearchEmpty -> Copy(
                "这次没找到合适的结果",
                "换个关键词或筛选条件，再看看别的。",
                mapOf(
                    "content" to Copy("这次没找到合适的内容", "换个关键词或筛选条件，再看看别的。"),
                    "trip" to Copy("这次没找到合适的行程", "换个关键词或行程阶段，再看看。"),
                    "route" to Copy("这次没找到合适的路线", "换个关键词、地区或路线类型，再看看。"),
                    "guide" to Copy("这次没找到合适的向导", "换个地区、关键词或标签，我们再找找。"),
                    "order" to Copy("这次没找到对应的订单", "换个关键词或订单状态，再找找看。"),
                    "booking" to Copy("这次没找到对应的预约", "换个关键词或预约状态，再找找看。"),
                    "message" to Copy("这次没找到对应的消息", "换个关键词，或者清空筛选再看看。"),
                ),
            )
            TriptzStateKind.ContentEmpty -> Copy("这里还没有新的故事", "遇到值得记录的，就顺手留下来吧。")
            TriptzStateKind.GuideEmpty -> Copy("还没遇到合适的向导", "换个地区、关键词或标签，我们再找找。")
            TriptzStateKind.FavoritesEmpty -> Copy("还没有收藏", "看到喜欢的路线或内容就先存下来，回来还能接着看。")
            TriptzStateKind.RouteEmpty -> Copy("还没有自己的路线", "先去发现一条喜欢的，或者自己安排一条。")
            TriptzStateKind.OrderEmpty -> Copy("还没有订单", "预订向导或开通会员后，进度会在这里跟着你走。")
            TriptzStateKind.BookingEmpty -> Copy("还没有预约", "约好向导后，时间和服务进度都能在这里看到。")
            TriptzStateKind.MessageEmpty -> Copy("还没有消息", "找到合适的向导，打个招呼就能聊起来。")
            TriptzStateKind.NotificationEmpty -> Copy("现在没有新通知", "有新的订单、聊天或进展，我会在这里提醒你。")
            TriptzStateKind.LoginRequired -> Copy("登录后继续", "你的行程、订单、收藏和消息，登录后就能接着看。")
            TriptzStateKind.LocationPermission -> Copy("打开定位，看看附近", "你同意后，我再帮你找附近的内容。")
            TriptzStateKind.NetworkOffline -> Copy("网络断开了", "连上网络后，再试一次就好。")
            TriptzStateKind.MapUnavailable -> Copy("地图暂时用不了", "路线内容还在，先看文字日程吧。")
            TriptzStateKind.LoadFailed -> Copy("内容没加载出来", "已保存的内容不会受影响，重新试一次就好。")
            TriptzStateKind.PaymentProcessing -> Copy("支付结果还在确认中", "先别重复支付，稍等一会儿再刷新结果。")
            TriptzStateKind.PaymentFailed -> Copy("这次支付没成功", "先回订单确认状态，再决定要不要重试。")
            TriptzStateKind.PaymentCanceled -> Copy("支付已取消", "订单还在，想好了再回来继续。")
            TriptzStateKind.Success -> Copy("好了，已经完成", "状态已经同步，接着往下走吧。")
            TriptzStateKind.Maintenance -> Copy("服务暂时不可用", "我们正在处理，过一会儿再回来试试。")
        }
        // The variant Copies have empty variants maps of their own, so lookup goes only one level
        // deep.
        return variant?.let { base.variants[it] ?: base } ?: base
    }

    /**
     * variants defaults to empty, so most entries give only a title and a description.
     */
    data class Copy(
        val title: String,
        val description: String,
        val variants: Map<String, Copy> = emptyMap(),
    )
}
