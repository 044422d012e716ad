/*
 * Converts API list and detail models for content, routes and comments into the app's preview
 * models. List items are mapped first, with default text for missing fields and a colour pair
 * picked by hashing an id or slug. Detail responses are then merged onto that list preview with
 * copy, so anything the detail lacks keeps its list value. Route details rebuild the day timeline
 * from groups and their locations, adding a trailing day for locations outside every group. Counts
 * are shortened by formatCompactCount and timestamps become relative text through
 * formatRelativeTimeFromUtc.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.feature.content.ContentAuthorPreview
import com.talnovik.triptz.feature.content.ContentCommentPreview
import com.talnovik.triptz.feature.content.ContentDetailSource
import com.talnovik.triptz.feature.content.PublicContentKind
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.MyTravelRouteListItem
import com.talnovik.triptz.feature.route.RouteDayPreview
import com.talnovik.triptz.feature.route.RouteLocationPreview
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.feature.route.buildRouteLocationTree
import com.talnovik.triptz.feature.route.markPlanningOrderIncomplete
import com.talnovik.triptz.feature.route.routeDaysInStableOrder
import com.talnovik.triptz.feature.route.routeLocationStartTimeText
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Maps a content list item to a card preview. detailSource defaults to the public source for this
 * id; passing an Owned source changes the status and visibility defaults and is required for
 * canEdit to be true.
 */
internal fun OpenCmsContentListItem.toPublicContentPreview(
    detailSource: ContentDetailSource = ContentDetailSource.Public(id),
): PublicContentPreview {
    // The palette is chosen by hashing the id, so the same item gets the same cover colours on
    // every load.
    val (accent, soft) = contentPaletteFor(id)
    // The region prefers the full name, then the short name, then a fixed label.
    val region = regionFullName ?: regionName ?: "公开内容"
    val category = categoryName ?: "旅行"
    val isOwnedPreview = detailSource is ContentDetailSource.Owned
    // Owned items without status/visibility default to draft and private; public ones to published and public.
    val status = status ?: if (isOwnedPreview) 0 else 5
    val visibility = visibility ?: if (isOwnedPreview) {
        3
    } else {
        1
    }
    // Only sourceType 1 counts as user content; any other value, including unknown ones, maps to
    // Pgc. The published text is the first 10 characters of the UTC string, which is the date part
    // of an ISO timestamp. Cards are made tall when the id hash is even.
    return PublicContentPreview(
        id = id,
        kind = if (sourceType == 1) PublicContentKind.Ugc else PublicContentKind.Pgc,
        title = title,
        subtitle = "$category · ${viewCount.formatCompactCount()}浏览",
        category = category,
        publishedText = publishedAtUtc.take(10),
        author = ContentAuthorPreview(
            name = authorName,
            title = if (sourceType == 1) "用户创作" else "平台内容",
            avatarInitial = authorName.take(1),
        ),
        summary = summary.orEmpty(),
        regionName = region,
        tags = listOfNotNull(categoryName, regionName).ifEmpty { listOf("旅行灵感") },
        paragraphs = listOf(summary ?: "打开详情查看完整内容。"),
        comments = emptyList(),
        likeCount = viewCount.formatCompactCount(),
        favoriteCount = if (isFavorited) "已收藏" else "收藏",
        commentCount = commentCount.toString(),
        coverStart = accent,
        coverEnd = soft,
        tall = Math.abs(id.hashCode()) % 2 == 0,
        galleryCount = 1,
        coverUrl = coverUrl,
        authorAvatarUrl = authorAvatarUrl,
        isFavorited = isFavorited,
        detailSource = detailSource,
        status = status,
        visibility = visibility,
        canEdit = isOwnedPreview &&
            sourceType == 1 &&
            status in setOf(1, 6, 7),
    )
}

/**
 * Maps a public route list item. Status and visibility are fixed at 2, isOwner is false, and days
 * holds a single placeholder Day 1 with no locations, whose time text is the description; a detail
 * load replaces these.
 */
internal fun OpenTravelRouteListItem.toRoutePreview(): RoutePreview {
    val (accent, soft) = routePaletteFor(shareSlug)
    val region = regionName ?: regionFullName ?: "公开地区"
    val summary = description.orEmpty()
    // Highlight tags come before info tags, with duplicates removed, so ["a","b"] plus ["b","c"]
    // gives ["a","b","c"]. If both lists are empty, the region name is used, and if that is null a
    // fixed label.
    val publicTags = (highlightTags + infoTags).distinct().ifEmpty { listOfNotNull(regionName).ifEmpty { listOf("公开路线") } }
    return RoutePreview(
        id = id,
        title = name,
        subtitle = "${dayCount}天 · ${locationCount}个地点",
        regionName = region,
        description = summary,
        daysText = "${dayCount}天",
        locationText = "${locationCount}个地点",
        distanceText = region,
        savedText = if (isFavorited) "已收藏" else "可收藏",
        ratingText = "公开",
        tags = publicTags,
        infoTags = infoTags.distinct(),
        highlightTags = highlightTags.distinct(),
        days = listOf(
            RouteDayPreview(
                id = "${shareSlug}-day-1",
                label = "Day 1",
                time = summary,
                locations = emptyList(),
            ),
        ),
        coverStart = accent,
        coverEnd = soft,
        tall = dayCount > 1,
        isOwner = false,
        coverUrl = coverUrl,
        status = 2,
        visibility = 2,
        shareSlug = shareSlug,
        isFavorited = isFavorited,
        likeCount = likeCount,
    )
}

/**
 * Same mapping as the public list item, except that the region prefers the full name and status is
 * 1 while publishedAtUtc is null or blank, 2 once it is set.
 */
internal fun MyTravelRouteListItem.toRoutePreview(): RoutePreview {
    // Falls back to the id as the palette seed when the route has no share slug yet.
    val (accent, soft) = routePaletteFor(shareSlug.ifBlank { id })
    val region = regionFullName ?: regionName ?: "公开地区"
    val summary = description.orEmpty()
    val publicTags = (highlightTags + infoTags).distinct().ifEmpty { listOfNotNull(regionName).ifEmpty { listOf("公开路线") } }
    val route = RoutePreview(
        id = id,
        title = name,
        subtitle = "${dayCount}天 · ${locationCount}个地点",
        regionName = region,
        description = summary,
        daysText = "${dayCount}天",
        locationText = "${locationCount}个地点",
        distanceText = region,
        savedText = if (isFavorited) "已收藏" else "可收藏",
        ratingText = "公开",
        tags = publicTags,
        infoTags = infoTags.distinct(),
        highlightTags = highlightTags.distinct(),
        days = listOf(
            RouteDayPreview(
                id = "${shareSlug}-day-1",
                label = "Day 1",
                time = summary,
                locations = emptyList(),
            ),
        ),
        coverStart = accent,
        coverEnd = soft,
        tall = dayCount > 1,
        isOwner = false,
        coverUrl = coverUrl,
        status = if (publishedAtUtc.isNullOrBlank()) 1 else 2,
        visibility = 2,
        shareSlug = shareSlug,
        isFavorited = isFavorited,
    )
    return route
}

/**
 * Picks one of four colour pairs from the seed's hash modulo 4, as a start colour and an end
 * colour for the cover gradient.
 */
private fun contentPaletteFor(seed: String): Pair<Color, Color> {
    return when (Math.abs(seed.hashCode()) % 4) {
        0 -> Color(0xFFDCFCE7) to Color(0xFF7DD3FC)
        1 -> Color(0xFFFFEDD5) to Color(0xFFF9A8D4)
        2 -> Color(0xFFE0F2FE) to Color(0xFFBBF7D0)
        else -> Color(0xFFEDE9FE) to Color(0xFFA7F3D0)
    }
}

/**
 * Route counterpart of contentPaletteFor, with its own four pairs and the same hash-modulo-4
 * choice.
 */
private fun routePaletteFor(seed: String): Pair<Color, Color> {
    return when (Math.abs(seed.hashCode()) % 4) {
        0 -> Color(0xFFE9F1FF) to Color(0xFFC8E0FF)
        1 -> Color(0xFFE7F7F0) to Color(0xFFBDEED9)
        2 -> Color(0xFFF0F9FF) to Color(0xFFBAE6FD)
        else -> Color(0xFFFFF7ED) to Color(0xFFFED7AA)
    }
}

/**
 * Shortens counts with one decimal: 12_345 becomes 12345 / 10000.0 = 1.2345, formatted as "1.2w";
 * 1_500 becomes "1.5k"; values below 1_000, including negatives, are printed as they are.
 */
private fun Long.formatCompactCount(): String {
    return when {
        this >= 10_000 -> "${String.format("%.1f", this / 10_000.0)}w"
        this >= 1_000 -> "${String.format("%.1f", this / 1_000.0)}k"
        else -> toString()
    }
}

/**
 * Merges a content detail onto the list preview passed as fallback. The detail's counts, tags,
 * comments and gallery win when present, and empty or null values fall back to the list's values.
 */
internal fun OpenCmsContentDetail.toPublicContentPreview(
    fallback: PublicContentPreview,
    detailSource: ContentDetailSource = fallback.detailSource,
): PublicContentPreview {
    // The summary becomes the only paragraph when it is non-blank; otherwise the list preview's
    // paragraphs are kept.
    val paragraphs = listOfNotNull(summary?.takeIf { it.isNotBlank() })
        .ifEmpty { fallback.paragraphs }
    // Built from the list preview, so fields the detail lacks, such as kind, coverStart and tall,
    // keep their list values.
    return fallback.copy(
        id = id,
        title = title,
        category = categoryName ?: fallback.category,
        publishedText = publishedAtUtc.take(10),
        subtitle = "${categoryName ?: fallback.category} · ${viewCount.formatCompactCount()}浏览",
        author = ContentAuthorPreview(
            name = authorName,
            title = fallback.author.title,
            avatarInitial = authorName.take(1),
        ),
        summary = summary ?: fallback.summary,
        regionName = regionFullName ?: regionName ?: fallback.regionName,
        likeCount = likeCount.formatCompactCount(),
        favoriteCount = favoriteCount.formatCompactCount(),
        commentCount = commentCount.toString(),
        tags = tags.ifEmpty { fallback.tags },
        paragraphs = paragraphs,
        comments = commentPreviewItems.map { it.toContentCommentPreview() }.ifEmpty { fallback.comments },
        coverUrl = coverUrl ?: fallback.coverUrl,
        galleryCount = gallery.size.coerceAtLeast(1),
        galleryUrls = gallery
            .sortedBy { it.sort }
            .mapNotNull { it.url?.takeIf { imageUrl -> imageUrl.isNotBlank() } },
        interactionCountsLoaded = true,
        bodyHtml = htmlContent?.takeIf { it.isNotBlank() },
        sourceTip = originalStatement?.takeIf { it.isNotBlank() },
        authorAvatarUrl = authorAvatarUrl ?: fallback.authorAvatarUrl,
        isFavorited = isFavorited,
        isLiked = isLiked,
        likeCountValue = likeCount,
        favoriteCountValue = favoriteCount,
        detailSource = detailSource,
        status = status,
        visibility = visibility,
        canEdit = detailSource is ContentDetailSource.Owned &&
            fallback.kind == PublicContentKind.Ugc &&
            status in setOf(1, 6, 7),
    )
}

/**
 * Builds the full route preview from a route detail, using fallback for regions, descriptions and
 * tags the detail leaves empty. Days come from groups ordered by sort, with the original index
 * breaking ties so groups with equal sort keep their API order.
 */
internal fun OpenTravelRouteDetail.toRoutePreview(fallback: RoutePreview): RoutePreview {
    val locationPreviews = locations.map { it.toRouteLocationPreview() }
    val displayGroupIds = groups.map { it.id }.toSet()
    val timeline = groups
        .mapIndexed { index, group -> IndexedRouteGroup(group, index) }
        .sortedWith(compareBy<IndexedRouteGroup> { it.group.sort }.thenBy { it.index })
        .map { indexedGroup ->
        val group = indexedGroup.group
        // Each group gets only the locations whose groupId matches it, nested by
        // buildRouteLocationTree.
        val dayLocations = locationPreviews.filter { it.groupId == group.id }
        RouteDayPreview(
            id = group.id,
            label = group.name,
            time = group.remark ?: "${group.name} · ${dayLocations.size}个地点",
            locations = buildRouteLocationTree(dayLocations),
            sort = group.sort,
        )
    }.toMutableList()
    // Locations whose group is not in the route are collected into a trailing day.
    val ungroupedLocations = locationPreviews.filter { it.groupId !in displayGroupIds }
    // A null groupId also lands here, because null is never among the group ids.
    if (ungroupedLocations.isNotEmpty()) {
        // These locations are passed through markPlanningOrderIncomplete before being nested, and
        // their day takes sort Int.MAX_VALUE.
        val displayLocations = ungroupedLocations.markPlanningOrderIncomplete()
        timeline.add(
            RouteDayPreview(
                id = "${id}-orphan-locations",
                label = "未分组地点",
                time = "未分组地点 · ${displayLocations.size}个地点",
                locations = buildRouteLocationTree(displayLocations),
                sort = Int.MAX_VALUE,
            ),
        )
    }
    // The day count includes the trailing ungrouped day. coerceAtLeast(1) makes a route with no
    // groups and no locations read as one day.
    val displayTimeline = timeline.routeDaysInStableOrder()
    val displayDayCount = displayTimeline.size.coerceAtLeast(1)
    val displayLocationCount = locationPreviews.size
    // These locals shadow the detail's tag lists. Each list is de-duplicated and replaced by the
    // list preview's tags when empty, and the combined tags fall back the same way.
    val infoTags = infoTags.distinct().ifEmpty { fallback.infoTags }
    val highlightTags = highlightTags.distinct().ifEmpty { fallback.highlightTags }
    val displayTags = (highlightTags + infoTags).distinct().ifEmpty { fallback.tags }
    return fallback.copy(
        id = id,
        title = name,
        subtitle = "${displayDayCount}天 · ${displayLocationCount}个地点",
        regionName = regionFullName ?: regionName ?: fallback.regionName,
        description = description ?: fallback.description,
        daysText = "${displayDayCount}天",
        locationText = "${displayLocationCount}个地点",
        distanceText = regionFullName ?: regionName ?: fallback.distanceText,
        savedText = if (isFavorited) "已收藏" else fallback.savedText,
        ratingText = "公开",
        infoTags = infoTags,
        highlightTags = highlightTags,
        tags = displayTags,
        days = displayTimeline,
        coverUrl = coverUrl ?: fallback.coverUrl,
        status = status,
        visibility = visibility,
        shareSlug = shareSlug,
        isOwner = false,
        isFavorited = isFavorited,
        isLiked = isLiked,
        likeCount = likeCount,
    )
}

/**
 * Routes without a share slug are looked up by id.
 */
internal fun routeDetailLookupSlug(route: RoutePreview): String {
    return route.shareSlug.ifBlank { route.id }
}

/**
 * Comment previews embedded in a detail always show a like count of "0"; the list variant below
 * uses the item's own count.
 */
internal fun OpenCmsCommentPreviewItem.toContentCommentPreview(): ContentCommentPreview {
    return ContentCommentPreview(
        id = id,
        authorName = userDisplayName,
        content = content,
        relativeTime = formatRelativeTimeFromUtc(createdAtUtc),
        likeCount = "0",
        avatarUrl = userAvatarUrl,
    )
}

internal fun OpenCmsCommentListItem.toContentCommentPreview(): ContentCommentPreview {
    return ContentCommentPreview(
        id = id,
        authorName = userDisplayName,
        content = content,
        relativeTime = formatRelativeTimeFromUtc(createdAtUtc),
        likeCount = likeCount.toString(),
        avatarUrl = userAvatarUrl,
    )
}

/**
 * Formats a UTC timestamp as relative text. A null or blank input gives the "just now" label.
 */
internal fun formatRelativeTimeFromUtc(createdAtUtc: String?): String {
    if (createdAtUtc.isNullOrBlank()) {
        return "刚刚"
    }
    // Tries an ISO instant first and then an offset-free date-time read as UTC. If neither parses,
    // the first 10 characters of the raw string are returned.
    val created = runCatching { Instant.parse(createdAtUtc) }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(createdAtUtc)
                .toInstant(ZoneOffset.UTC)
        }.getOrNull()
        ?: return createdAtUtc.take(10)
    // Future timestamps give negative seconds and so fall into the "just now" branch.
    val seconds = Duration.between(created, Instant.now()).seconds
    // Whole units are truncated: 90 s gives 1 minute, 7_200 s gives 2 hours, and 172_800 s gives 2
    // days. From 604_800 s (seven days) on, the plain date in the device time zone is shown.
    return when {
        seconds < 60 -> "刚刚"
        seconds < 3_600 -> "${seconds / 60}分钟前"
        seconds < 86_400 -> "${seconds / 3_600}小时前"
        seconds < 604_800 -> "${seconds / 86_400}天前"
        else -> created.atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
}

/**
 * Copies a route location into its preview. A null address or remark becomes an empty string, a
 * missing type name gets a fixed label, and the time text comes from routeLocationStartTimeText
 * using the start time and sort.
 */
private fun OpenTravelRouteLocation.toRouteLocationPreview(): RouteLocationPreview {
    return RouteLocationPreview(
        id = id,
        name = name,
        type = locationTypeName ?: "地点",
        timeText = routeLocationStartTimeText(startTime, sort),
        address = address ?: "",
        remark = remark ?: "",
        longitude = longitude,
        latitude = latitude,
        coordinateReference = coordinateReference,
        poiId = poiId,
        providerSource = providerSource,
        adminCode = adminCode,
        coverUrl = coverUrl,
        locationTypeIconKey = locationTypeIconKey,
        locationTypeColorHex = locationTypeColorHex,
        groupId = groupId,
        parentId = parentId,
        startTime = startTime,
        sort = sort,
    )
}
