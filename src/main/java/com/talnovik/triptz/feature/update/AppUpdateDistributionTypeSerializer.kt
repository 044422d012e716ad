/*
 * Converts AppUpdateDistributionType to and from a plain string. Decoding normalizes the text
 * before matching, so unrecognized text becomes Unknown instead of failing. Encoding writes a
 * fixed camel-case name for each constant.
 */
package com.talnovik.triptz.feature.update

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object AppUpdateDistributionTypeSerializer : KSerializer<AppUpdateDistributionType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        serialName = "AppUpdateDistributionType",
        kind = PrimitiveKind.STRING,
    )

    // Lenient matching: ignores surrounding whitespace, underscores and case.
    override fun deserialize(decoder: Decoder): AppUpdateDistributionType {
        // Example: " App_Store " trims to "App_Store", drops the underscore to give "AppStore",
        // lowercases to "appstore" and maps to AppStore, while "apk" maps to Unknown.
        return when (
            decoder.decodeString()
                .trim()
                .replace("_", "")
                .lowercase(Locale.ROOT)
        ) {
            "package" -> AppUpdateDistributionType.Package
            "market" -> AppUpdateDistributionType.Market
            "appstore" -> AppUpdateDistributionType.AppStore
            else -> AppUpdateDistributionType.Unknown
        }
    }

    override fun serialize(encoder: Encoder, value: AppUpdateDistributionType) {
        val encodedValue = when (value) {
            AppUpdateDistributionType.Package -> "package"
            AppUpdateDistributionType.Market -> "market"
            // The encoded "appStore" decodes back to AppStore after lowercasing, so every constant
            // round-trips.
            AppUpdateDistributionType.AppStore -> "appStore"
            AppUpdateDistributionType.Unknown -> "unknown"
        }
        encoder.encodeString(encodedValue)
    }
}
