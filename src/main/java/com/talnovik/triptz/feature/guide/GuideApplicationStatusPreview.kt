/*
 * The three outcomes a guide application preview can show.
 */
package com.talnovik.triptz.feature.guide

enum class GuideApplicationStatusPreview {
    Pending,
    Approved,
    Rejected,
}
