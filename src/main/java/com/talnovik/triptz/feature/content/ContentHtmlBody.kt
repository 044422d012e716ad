/*
 * Renders public content either as a WebView showing HTML or, when the HTML is null or blank, as a
 * column of plain text paragraphs. On the HTML path, the string is trimmed and given a viewport
 * meta tag and default CSS, either injected into its head or wrapped around a bare fragment. It is
 * then loaded with JavaScript, file access, content access and DOM storage turned off. Compose
 * cannot size the WebView by itself, so a MutableState<Dp> starts at 320dp and is overwritten by
 * delayed reads of the WebView's contentHeight. A separate composable shows a trimmed source
 * caption, or nothing.
 */
package com.talnovik.triptz.feature.content

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlin.text.Regex
import kotlin.text.RegexOption

private val ContentHtmlInitialHeight = Dp(320f)
/**
 * Floor for any measured height, so a tiny or partly laid-out page still gets at least 120dp.
 */
private val ContentHtmlMinMeasuredHeight = Dp(120f)
/**
 * The \b stops a longer tag name from matching; the same holds for the head pattern, so <header>
 * is not taken for <head>.
 */
private val HTML_OPEN_TAG_REGEX = Regex("<html\\b[^>]*>", RegexOption.IGNORE_CASE)
private val HEAD_OPEN_TAG_REGEX = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE)
private const val CONTENT_HTML_BASE_URL = "https://app.example/"
private val HTML_BODY_DEFAULT_CSS =
    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">\n" +
        "<style>\n" +
        "    html, body { margin: 0; padding: 0; background: transparent; }\n" +
        "    body { color: #53635A; font-size: 16px; line-height: 1.7; overflow-wrap: anywhere; }\n" +
        "    * { box-sizing: border-box; }\n" +
        "    p { margin: 0 0 14px; }\n" +
        "    img, video { max-width: 100%; height: auto; }\n" +
        "</style>"

/**
 * A contentHeight of zero means nothing is laid out yet, so the state keeps its old value.
 * Otherwise the pixel count becomes dp one-to-one; for example, 80 gives max(80dp, 120dp) = 120dp.
 */
private fun updateContentHeight(state: MutableState<Dp>, view: WebView) {
    if (view.contentHeight > 0) {
        state.value = maxOf(Dp(view.contentHeight.toFloat()), ContentHtmlMinMeasuredHeight)
    }
}

/**
 * Reads on the next frame, then at 120 ms and 360 ms, catch a height that changes as layout and
 * images settle. The last nonzero read wins.
 */
internal fun scheduleContentHeightUpdates(state: MutableState<Dp>, view: WebView) {
    view.post { updateContentHeight(state, view) }
    view.postDelayed({ updateContentHeight(state, view) }, 120)
    view.postDelayed({ updateContentHeight(state, view) }, 360)
}

// Injects the default styles into the document head, wrapping bare fragments in a full document.
private fun buildContentHtmlDocument(html: String): String {
    val content = html.trim()
    val styles = HTML_BODY_DEFAULT_CSS
    // The empty range at match.range.last + 1 inserts the styles just after the opening tag, ahead
    // of the page's own styles, so later author CSS can override them. For example, "<head>" at
    // 0..5 inserts at index 6.
    HEAD_OPEN_TAG_REGEX.find(content)?.let { match ->
        return content.replaceRange(match.range.last + 1, match.range.last + 1, styles)
    }
    // A document with an html tag but no head tag gets a new head placed right after the html tag.
    HTML_OPEN_TAG_REGEX.find(content)?.let { match ->
        return content.replaceRange(match.range.last + 1, match.range.last + 1, "<head>$styles</head>")
    }
    // Input with neither tag is treated as a fragment and becomes the body of a new document.
    return """
        <!doctype html>
        <html>
        <head>
        $styles
        </head>
        <body>$content</body>
        </html>
    """.trimIndent()
}

@Composable
fun ContentHtmlBody(
    html: String?,
    fallbackParagraphs: List<String>,
    modifier: Modifier = Modifier,
) {
  // Whitespace-only HTML counts as missing and falls back to the paragraphs.
  val normalized = html?.trim().orEmpty()
  if (normalized.isNotEmpty()) {
    ContentHtmlWebView(html = normalized, modifier = modifier)
  } else {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      fallbackParagraphs.forEach { paragraph ->
        Text(
            text = paragraph,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = MaterialTheme.typography.bodyLarge.lineHeight,
        )
      }
    }
  }
}

@Composable
private fun ContentHtmlWebView(html: String, modifier: Modifier = Modifier) {
  // Both values are keyed on html, so new content rebuilds the document and restarts the height at
  // 320dp.
  val document = remember(html) { buildContentHtmlDocument(html) }
  val height = remember(html) { mutableStateOf(ContentHtmlInitialHeight) }

  AndroidView(
      modifier = modifier.fillMaxWidth().height(height.value).testTag("public-content-html-webview"),
      factory = { context ->
        WebView(context).apply {
          setBackgroundColor(Color.TRANSPARENT)
          isVerticalScrollBarEnabled = false
          overScrollMode = View.OVER_SCROLL_NEVER
          settings.allowContentAccess = false
          settings.allowFileAccess = false
          settings.domStorageEnabled = false
          settings.javaScriptEnabled = false
          settings.loadWithOverviewMode = true
          settings.loadsImagesAutomatically = true
          settings.useWideViewPort = false
          webViewClient = ContentHtmlBodyContentHtmlWebViewClosure1x1x1x1(height)
        }
      },
      update = { webView ->
        if (webView.tag != document) {
          // The tag remembers the last loaded document, so a reload happens only when the built
          // document changes. A new client is bound because the height state is recreated for new
          // html.
          webView.tag = document
          webView.webViewClient = ContentHtmlBodyContentHtmlWebViewClosure1x1x1x1(height)
          webView.loadDataWithBaseURL(CONTENT_HTML_BASE_URL, document, "text/html", "UTF-8", null)
        } else {
          // Same document: the height is re-read without reloading the page.
          scheduleContentHeightUpdates(height, webView)
        }
      },
      onRelease = { webView ->
        webView.stopLoading()
        webView.destroy()
      },
  )
}

@Composable
fun ContentSourceTip(source: String?, modifier: Modifier = Modifier) {
  val normalized = source?.trim().orEmpty()
  // Null or blank source renders nothing at all.
  if (normalized.isEmpty()) return
  Text(
      text = normalized,
      modifier = modifier,
      color = TriptzColors.textTertiary,
      style = MaterialTheme.typography.labelSmall,
      lineHeight = MaterialTheme.typography.labelSmall.lineHeight,
  )
}
