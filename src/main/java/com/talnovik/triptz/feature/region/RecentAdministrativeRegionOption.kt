/*
 * Serializable copy of a region choice for local storage; toOpenOption maps each field back onto
 * OpenAdministrativeRegionOption.
 */
package com.talnovik.triptz.feature.region

import kotlinx.serialization.Serializable

/**
 * parentCode and fullName default to null, so stored records that omit them still decode.
 */
@Serializable
data class RecentAdministrativeRegionOption(
    val value: String,
    val label: String,
    val code: String,
    val level: Int,
    val parentCode: String? = null,
    val isLeaf: Boolean,
    val fullName: String? = null
) {
    fun toOpenOption(): OpenAdministrativeRegionOption = OpenAdministrativeRegionOption(
        value = value,
        label = label,
        code = code,
        level = level,
        parentCode = parentCode,
        isLeaf = isLeaf,
        fullName = fullName
    )
}
