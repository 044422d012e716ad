package com.talnovik.triptz.feature.route

/** 包装请求仍为最新时产生的结果。 */
internal data class RouteLocationPickerLatestValue<T>(val value: T)
