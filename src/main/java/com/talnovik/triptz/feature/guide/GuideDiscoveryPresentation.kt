/*
 * Builds filter labels: one fixed leading label, then each tag's name in list order.
 */
package com.talnovik.triptz.feature.guide

internal fun guideDiscoveryFilterLabels(tags: List<GuideTag>): List<String> = listOf("全部") + tags.map { it.tagName }
