/*
 * Pairs a launch outcome with its provider and turns it into a user-facing message.
 */
package com.talnovik.triptz.core.map.external

data class ExternalMapLaunchResult(
    val provider: ExternalMapProvider?,
    val status: ExternalMapLaunchStatus,
) {
    val success: Boolean get() = status == ExternalMapLaunchStatus.Launched

    /**
     * A null provider becomes an empty name through orEmpty, so the message still renders. The
     * InvalidUri and Blocked messages do not use the provider.
     */
    fun userMessage(): String = when (status) {
        ExternalMapLaunchStatus.Launched -> "已打开${provider?.displayName.orEmpty()}地图"
        ExternalMapLaunchStatus.NotInstalled -> "未安装${provider?.displayName.orEmpty()}地图"
        ExternalMapLaunchStatus.InvalidUri -> "导航链接无效"
        ExternalMapLaunchStatus.NoHandler -> "${provider?.displayName.orEmpty()}地图无法处理当前导航链接"
        ExternalMapLaunchStatus.Blocked -> "已阻止不受信任的地图唤起请求"
        ExternalMapLaunchStatus.Failed -> "打开${provider?.displayName.orEmpty()}地图失败"
    }

    override fun toString(): String = "ExternalMapLaunchResult(provider=$provider, status=$status)"
}
