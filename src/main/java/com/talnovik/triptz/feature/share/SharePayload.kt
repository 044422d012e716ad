/*
 * Builds share payloads for routes, public content and guides. Each extension maps a preview's
 * fields to a title, a description, a mobile H5 share URL and a cover. SharePayload then derives a
 * capped description and a plain-text share message from them.
 */
package com.talnovik.triptz.feature.share

import com.talnovik.triptz.core.network.buildMobileH5OpenUrl
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.guide.GuidePreview
import com.talnovik.triptz.feature.route.RoutePreview

data class SharePayload(
    val title: String,
    val description: String,
    val webpageUrl: String,
    val coverUrl: String?
) {
    /**
     * Falls back to the title when the description is blank, then collapses whitespace runs to
     * single spaces and caps the result at 96 characters, so "a  \n b" becomes "a b".
     */
    val normalizedDescription: String =
        description.trim().ifBlank { title }.trimForWechatDescription()

    val systemShareText: String =
        buildString {
            append(title.trim())
            // The description line is added only when it differs from the trimmed title. A blank
            // description has already fallen back to the title, so the text is then just the title
            // followed by the URL.
            if (normalizedDescription.isNotBlank() && normalizedDescription != title.trim()) {
                appendLine()
                append(normalizedDescription)
            }
            appendLine()
            append(webpageUrl)
        }
}

/**
 * Joins the non-blank days, location and region with " · ", using the preview's own description
 * when all three are blank. The path uses shareSlug, or id when the slug is blank, with leading
 * slashes stripped so no double slash follows "routes".
 */
fun RoutePreview.toRouteSharePayload(baseUrl: String = "https://m.travelhub.example/"): SharePayload =
    SharePayload(
        title = title,
        description =
            listOf(daysText, locationText, regionName)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .joinToString(" · ")
                .ifBlank { description },
        webpageUrl = buildMobileH5ShareUrl("/share/routes/${shareSlug.ifBlank { id }.trimStart(*charArrayOf('/'))}", baseUrl),
        coverUrl = coverUrl
    )

/**
 * The description tries summary, then subtitle, then regionName. The cover falls back to the first
 * gallery URL.
 */
fun PublicContentPreview.toContentSharePayload(baseUrl: String = "https://m.travelhub.example/"): SharePayload =
    SharePayload(
        title = title,
        description = summary.ifBlank { subtitle.ifBlank { regionName } },
        webpageUrl = buildMobileH5ShareUrl("/share/cms/contents/${id.trimStart(*charArrayOf('/'))}", baseUrl),
        coverUrl = coverUrl ?: galleryUrls.firstOrNull()
    )

/**
 * A blank display name falls back to a fixed title. A missing or blank rating is dropped from the
 * " · " description, and so is any other blank part.
 */
fun GuidePreview.toGuideSharePayload(baseUrl: String = "https://m.travelhub.example/"): SharePayload =
    SharePayload(
        title = displayName.trim().ifBlank { "走起公开向导" },
        description = listOf(regionName, priceText, ratingText.takeIf { it.isNotBlank() }?.let { "$it" }, bio)
            .filterNotNull()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" · "),
        webpageUrl = buildMobileH5ShareUrl("/share/guides/${slug.trim().trimStart(*charArrayOf('/'))}", baseUrl),
        coverUrl = avatarUrl
    )

fun buildMobileH5ShareUrl(path: String, baseUrl: String = "https://m.travelhub.example/"): String =
    buildMobileH5OpenUrl(path, baseUrl)

/**
 * Strings longer than maxLength keep maxLength - 3 characters, trimmed at the end, plus "...". For
 * example, 120 compacted characters become at most 93 characters and "...", 96 in all.
 */
private fun String.trimForWechatDescription(maxLength: Int = 96): String {
    val compact = replace(Regex("\\s+"), " ").trim()
    return if (compact.length <= maxLength) {
        compact
    } else {
        "${compact.take(maxLength - 3).trimEnd()}..."
    }
}
