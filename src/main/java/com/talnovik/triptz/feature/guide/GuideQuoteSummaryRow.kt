/*
 * A titled value row whose discount and total flags default to false unless set.
 */
package com.talnovik.triptz.feature.guide

data class GuideQuoteSummaryRow(
    val title: String,
    val value: String,
    val isDiscount: Boolean = false,
    val isTotal: Boolean = false,
)
