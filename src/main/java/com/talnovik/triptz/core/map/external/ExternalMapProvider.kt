/*
 * Lists the supported map apps, each with a wire identifier, display name, URI scheme and Android
 * package name.
 */
package com.talnovik.triptz.core.map.external

enum class ExternalMapProvider(
    val wireName: String,
    val displayName: String,
    val scheme: String,
    val packageName: String,
) {
    Baidu(wireName = "baidu", displayName = "百度", scheme = "baidumap", packageName = "com.baidu.BaiduMap"),
    Amap(wireName = "amap", displayName = "高德", scheme = "androidamap", packageName = "com.autonavi.minimap"),
    Tencent(wireName = "tencent", displayName = "腾讯", scheme = "qqmap", packageName = "com.tencent.map");

    companion object {
        /**
         * Matches the scheme exactly and case-sensitively. A null or unknown scheme returns null.
         */
        fun fromScheme(scheme: String?): ExternalMapProvider? = entries.firstOrNull { it.scheme == scheme }
    }
}
