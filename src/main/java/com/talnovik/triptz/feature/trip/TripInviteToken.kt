/*
 * Builds a pasteable invite message for a trip and recovers share codes from pasted or clipboard
 * text. A share code is either a GUID or 4 to 32 ASCII letters and digits, and that alternation is
 * repeated inside each pattern. extractShareCode gathers tokens, mobile H5 links, deep links and
 * labelled codes, and keeps the one that starts latest in the text. If none is found, it tests the
 * whole trimmed text as a bare code, and every code it returns is uppercased.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.core.network.buildMobileH5OpenUrl
import java.net.URI

internal object TripInviteToken {
    private const val TOKEN_TITLE_MARKER: String = "【走起口令】"

    private const val TOKEN_PREFIX: String = "₤TZ:"
    private const val TOKEN_SUFFIX: String = "₤"

    private val SHORT_SHARE_CODE_PATTERN = Regex("[A-Za-z0-9]{4,32}")
    private val GUID_SHARE_CODE_BODY_PATTERN =
        "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}"
    private val SHARE_CODE_PATTERN = Regex("(?:" + "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}" + "|[A-Za-z0-9]{4,32})")
    /**
     * There is no IGNORE_CASE here, so the token prefix must match exactly, unlike links and
     * labels.
     */
    private val TOKEN_PATTERN = Regex("₤TZ:" + "([0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}|[A-Za-z0-9]{4,32})" + "₤")
    private val DEEP_LINK_PATTERN =
        Regex("triptz://trip-invite/(" + "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}|[A-Za-z0-9]{4,32}" + ")", RegexOption.IGNORE_CASE)
    /**
     * A link stops at whitespace or at an ASCII or full-width comma, full stop or semicolon, and a
     * trailing '.' or ',' is trimmed before URI parsing.
     */
    private val MOBILE_H5_LINK_PATTERN =
        Regex("https://m\\.mobileh5\\.example/[^\\s，。；;]*", RegexOption.IGNORE_CASE)
    private val LABELLED_SHARE_CODE_PATTERN = Regex(
        "(?:分享码|邀请码)" +
            "\\s*[:：]?\\s*" +
            "([0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}|[A-Za-z0-9]{4,32})",
        RegexOption.IGNORE_CASE,
    )

    fun build(tripTitle: String, shareCode: String): String {
        // A blank title becomes empty, and the share code goes unescaped into both the token and
        // the link path.
        return "${TOKEN_TITLE_MARKER}我正在「${tripTitle.ifBlank { "" }}」等你一起出发～\n" +
            "复制这条消息 ₤TZ:${shareCode}₤ 打开「走起」App 即可一键加入行程\n" +
            "邀请链接：${buildMobileH5OpenUrl("trip-invite/$shareCode")}"
    }

    fun extractShareCode(text: String?): String? {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        extractLatestEmbeddedShareCode(trimmed)?.let { return it.uppercase() }
        return trimmed.takeIf { SHARE_CODE_PATTERN.matches(it) }?.uppercase()
    }

    fun extractClipboardInviteShareCode(text: String?): String? {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // This is stricter than extractShareCode: it requires build's title marker, reads only the
        // token form and takes the last token.
        if (!trimmed.contains(TOKEN_TITLE_MARKER)) return null
        return TOKEN_PATTERN.findAll(trimmed).lastOrNull()?.groupValues?.get(1)?.uppercase()
    }

    fun containsToken(text: String?): Boolean = extractShareCode(text) != null

    /**
     * The candidate with the largest start offset wins, so a token at offset 10 and a deep link at
     * offset 80 yield the deep link's code.
     */
    private fun extractLatestEmbeddedShareCode(text: String): String? {
        val candidates = buildList {
            TOKEN_PATTERN.findAll(text).forEach { match ->
                add(EmbeddedShareCode(match.range.first, match.groupValues[1]))
            }
            MOBILE_H5_LINK_PATTERN.findAll(text).forEach { match ->
                toInviteShareCodeFromMobileH5Url(match.value.trimEnd(*charArrayOf('.', ',')))?.let { shareCode ->
                    add(EmbeddedShareCode(match.range.first, shareCode))
                }
            }
            DEEP_LINK_PATTERN.findAll(text).forEach { match ->
                add(EmbeddedShareCode(match.range.first, match.groupValues[1]))
            }
            LABELLED_SHARE_CODE_PATTERN.findAll(text).forEach { match ->
                add(EmbeddedShareCode(match.range.first, match.groupValues[1]))
            }
        }
        return candidates.maxByOrNull(EmbeddedShareCode::position)?.shareCode
    }

    private fun toInviteShareCodeFromMobileH5Url(text: String): String? {
        // An unparseable link yields null instead of throwing.
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) ||
            !uri.host.equals("m.mobileh5.example", ignoreCase = true)
        ) {
            return null
        }
        // A path query value takes precedence over the URL path, so ?path=trip-invite%2FAB12
        // decodes to trip-invite/AB12.
        val actionPath = queryParameter(uri, "path") ?: uri.rawPath.orEmpty().trimStart(*charArrayOf('/'))
        if (!actionPath.startsWith("trip-invite/", ignoreCase = true)) return null
        // Everything after the first slash must be one whole code, so trip-invite/AB12/x is
        // rejected.
        return actionPath.substringAfter('/')
            .decodeUrlValue()
            .takeIf { SHARE_CODE_PATTERN.matches(it) }
    }
}
