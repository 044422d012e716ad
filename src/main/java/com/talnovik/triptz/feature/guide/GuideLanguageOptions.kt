/*
 * Holds a fixed list of guide language options, each an English code with a Chinese display name.
 */
package com.talnovik.triptz.feature.guide

/**
 * Eight entries in fixed order, with lowercase English codes and Chinese display names.
 */
internal val GuideFallbackLanguageOptions = listOf(
    GuideSupportOption(code = "mandarin", displayName = "普通话"),
    GuideSupportOption(code = "cantonese", displayName = "粤语"),
    GuideSupportOption(code = "sichuanese", displayName = "四川语"),
    GuideSupportOption(code = "hakka", displayName = "客家话"),
    GuideSupportOption(code = "english", displayName = "英语"),
    GuideSupportOption(code = "japanese", displayName = "日语"),
    GuideSupportOption(code = "korean", displayName = "韩语"),
    GuideSupportOption(code = "french", displayName = "法语")
)
