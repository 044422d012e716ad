package com.talnovik.triptz.feature.guide

// 单张图片预览仅保存展示所需字段。
data class GuidePortfolioPreview(
    val title: String,
    val previewUrl: String?,
    val canOpenLargeImage: Boolean
)
