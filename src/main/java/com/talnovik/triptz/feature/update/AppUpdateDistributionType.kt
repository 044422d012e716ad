/*
 * Distribution channels for an update; Unknown catches any text the serializer does not recognize.
 */
package com.talnovik.triptz.feature.update

import kotlinx.serialization.Serializable

@Serializable(with = AppUpdateDistributionTypeSerializer::class)
enum class AppUpdateDistributionType {
    Package,
    Market,
    AppStore,
    Unknown,
}
