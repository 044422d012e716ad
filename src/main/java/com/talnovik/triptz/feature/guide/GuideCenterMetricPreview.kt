/*
 * One dashboard metric held as display text: a title, its value and a hint.
 */
package com.talnovik.triptz.feature.guide

data class GuideCenterMetricPreview(
    val title: String,
    val value: String,
    val hint: String,
)
