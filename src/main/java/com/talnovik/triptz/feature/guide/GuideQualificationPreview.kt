/*
 * Holds a qualification's text fields and a displayed flag; equality compares every field.
 */
package com.talnovik.triptz.feature.guide

data class GuideQualificationPreview(
    val id: String,
    val name: String,
    val definitionName: String,
    val statusText: String,
    val remark: String,
    val displayed: Boolean,
)
