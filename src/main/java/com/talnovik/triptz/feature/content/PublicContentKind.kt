package com.talnovik.triptz.feature.content

/** 公开内容类型：PGC 与 UGC。 */
enum class PublicContentKind { Pgc, Ugc }
