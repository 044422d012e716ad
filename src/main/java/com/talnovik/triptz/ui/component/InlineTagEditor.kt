/*
 * Renders a controlled tag editor: the caller owns the tag list and the draft text and receives
 * every edit through callbacks, while the editor keeps only local display state for feedback. Two
 * effects watch that state. One compares each new tag list with the last one to raise a short
 * success note or to mark that the list was cleared. The other removes the note after a fixed
 * delay unless an error or the limit is showing. A single status line picks one message by
 * precedence, and private composables draw the badge, the counter, the empty state and the
 * removable chips.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.delay

/**
 * The shown list only changes when the caller passes a new tags value, because adding goes through
 * onCommitDraft or onAddSuggestedTag and removal through onRemoveTag. A null limit means no cap:
 * no counter pill, no full state, and the input is never disabled.
 */
@Composable
fun InlineTagEditor(
    tags: List<String>,
    draft: String,
    onDraftChange: (String) -> Unit,
    onCommitDraft: () -> Unit,
    onRemoveTag: (String) -> Unit,
    onAddSuggestedTag: ((String) -> Unit)? = null,
    suggestedTags: List<String> = emptyList(),
    showSuggestions: Boolean = false,
    onFocusChange: ((Boolean) -> Unit)? = null,
    testTag: String,
    modifier: Modifier = Modifier,
    placeholder: String = "输入后点添加",
    addLabel: String = "添加",
    emptyTitle: String = "还没有添加标签",
    emptyBody: String = "可逐个添加，也支持一次粘贴多个标签",
    helperText: String? = null,
    errorMessage: String? = null,
    limit: Int? = null,
    tone: InlineTagChipTone = InlineTagChipTone.Brand,
    focusRequester: FocusRequester? = null,
) {
    // Full when the count reaches the limit, e.g. limit 5 with 5 tags; a limit of 0 makes the
    // editor full even with no tags.
    val isFull = limit?.let { tags.size >= it } ?: false
    // Keyed on testTag, so all four pieces of local state reset when this call site is reused with
    // a different editor id.
    var transientFeedback by remember(testTag) { mutableStateOf<String?>(null) }
    var previousTags by remember(testTag) { mutableStateOf(tags) }
    // Lets the first effect run adopt the initial list silently, so tags that are present on entry
    // are not announced as newly added.
    var hasSeenTags by remember(testTag) { mutableStateOf(false) }
    // Set when removals empty the list, so the empty state shows the cleared wording until a tag
    // is added again.
    var tagsWereCleared by remember(testTag) { mutableStateOf(false) }

    // Compares with the previous tags to announce the latest addition or a full clear.
    LaunchedEffect(tags) {
        if (!hasSeenTags) {
            previousTags = tags
            hasSeenTags = true
            return@LaunchedEffect
        }
        // Takes the last new entry, so a paste that goes from [a] to [a, b, c] announces only c.
        val added = tags.lastOrNull { it !in previousTags.toSet() }
        val removed = previousTags.lastOrNull { it !in tags.toSet() }
        if (added != null) {
            transientFeedback = "已添加「$added」"
            tagsWereCleared = false
        } else if (removed != null && tags.isEmpty()) {
            tagsWereCleared = true
            transientFeedback = null
        } else if (tags.isNotEmpty()) {
            tagsWereCleared = false
        }
        // Updated last so the next run compares against this list.
        previousTags = tags
    }

    // Restarts whenever the note, the error or the full state changes. While an error or the limit
    // is shown, the note stays, and its 1600 ms timer only begins after both are gone.
    LaunchedEffect(transientFeedback, errorMessage, isFull) {
        val currentFeedback = transientFeedback ?: return@LaunchedEffect
        if (errorMessage != null || isFull) return@LaunchedEffect
        delay(INLINE_TAG_SUCCESS_FEEDBACK_DURATION_MILLIS)
        // Clears only the note this run started with, so a different note set during the delay is
        // left in place.
        if (transientFeedback == currentFeedback) {
            transientFeedback = null
        }
    }
    val placeholderText = when {
        isFull -> "已达标签上限，先删除再继续"
        else -> placeholder
    }
    // Precedence is error, then limit, then success note, then helper text; e.g. an error while
    // full shows the error, and helper text only appears when the other three are absent or blank.
    val displayedMessage = when {
        !errorMessage.isNullOrBlank() -> errorMessage
        isFull -> "已达 ${limit} 个标签上限，删除后可继续添加"
        !transientFeedback.isNullOrBlank() -> transientFeedback
        !helperText.isNullOrBlank() -> helperText
        else -> null
    }
    // Follows the same order as displayedMessage so the badge colour matches the chosen text;
    // helper text falls through to Neutral.
    val statusTone = when {
        !errorMessage.isNullOrBlank() -> InlineTagStatusTone.Error
        isFull -> InlineTagStatusTone.Warning
        !transientFeedback.isNullOrBlank() -> InlineTagStatusTone.Success
        else -> InlineTagStatusTone.Neutral
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled once full, so no draft edits reach the caller until a tag is removed. The
            // IME Done action repeats the add button's checks, so a blank draft is never committed
            // from the keyboard.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (focusRequester != null) {
                            Modifier.focusRequester(focusRequester)
                        } else {
                            Modifier
                        },
                    )
                    .onFocusChanged { focusState ->
                        onFocusChange?.invoke(focusState.isFocused)
                    }
                    .testTag("$testTag-input"),
                enabled = !isFull,
                placeholder = { Text(text = placeholderText) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (draft.isNotBlank() && !isFull) {
                            onCommitDraft()
                        }
                    },
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // Enabled by the same blank and limit test as Done, so onCommitDraft is reached by
            // either path under identical conditions.
            TextButton(
                onClick = onCommitDraft,
                modifier = Modifier.testTag("$testTag-add"),
                enabled = draft.isNotBlank() && !isFull,
                content = { InlineTagEditorInlineTagEditorClosure3x1x4(addLabel)(this) },
            )
        }

        // The row appears whenever a limit exists, even with no message, so the counter stays
        // visible; e.g. limit 3, one tag and no helper text shows only 1/3.
        if (!displayedMessage.isNullOrBlank() || limit != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (!displayedMessage.isNullOrBlank()) {
                    InlineTagStatusBadge(
                        text = displayedMessage,
                        tone = statusTone,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("$testTag-message"),
                    )
                }

                if (limit != null) {
                    InlineTagCounterPill(
                        count = tags.size,
                        limit = limit,
                        isFull = isFull,
                        modifier = Modifier.testTag("$testTag-count"),
                    )
                }
            }
        }

        // Suggestions need all four conditions and disappear once full, matching the disabled
        // input.
        if (showSuggestions && suggestedTags.isNotEmpty() && onAddSuggestedTag != null && !isFull) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each suggestion's test tag uses its list index, so the tags shift if the caller
                // reorders or filters the suggestions.
                suggestedTags.forEachIndexed { index, suggestion ->
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(TriptzColors.BackgroundSecondary)
                            .clickable { onAddSuggestedTag(suggestion) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("$testTag-suggestion-$index"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        TriptzBrandIcon(
                            icon = TriptzBrandIcons.Tag,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = TriptzColors.BrandGreenDark,
                        )
                        Text(
                            text = suggestion,
                            color = TriptzColors.TextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        // The cleared wording appears only after removals emptied the list during this editor's
        // lifetime. On first entry, or after testTag changes, emptyTitle and emptyBody are used
        // instead.
        if (tags.isEmpty()) {
            InlineTagEmptyState(
                title = if (tagsWereCleared) "标签已清空" else emptyTitle,
                body = if (tagsWereCleared) {
                    "刚刚已经删空了，重新补 2-3 个关键词会更清楚。"
                } else {
                    emptyBody
                },
                modifier = Modifier.testTag("$testTag-empty"),
            )
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = { InlineTagEditorInlineTagEditorClosure3x4(tags, testTag, tone, onRemoveTag)(this) },
            )
        }
    }
}

/**
 * Maps each status tone to a container colour, an accent shared by icon and text, and an icon.
 * Adding a tone needs a branch in each of the three when expressions.
 */
@Composable
private fun InlineTagStatusBadge(
    text: String,
    tone: InlineTagStatusTone,
    modifier: Modifier = Modifier,
) {
    val container = when (tone) {
        InlineTagStatusTone.Neutral -> TriptzColors.BackgroundTertiary
        InlineTagStatusTone.Success -> TriptzColors.BrandGreenTint
        // Warning and Error use fixed colour literals, while Neutral and Success take theme
        // colours.
        InlineTagStatusTone.Warning -> Color(0xFFFFF7ED)
        InlineTagStatusTone.Error -> Color(0xFFFEE2E2)
    }
    val accent = when (tone) {
        InlineTagStatusTone.Neutral -> TriptzColors.TextSecondary
        InlineTagStatusTone.Success -> TriptzColors.BrandGreenDark
        InlineTagStatusTone.Warning -> TriptzColors.Favorite
        InlineTagStatusTone.Error -> TriptzColors.Danger
    }
    val icon = when (tone) {
        InlineTagStatusTone.Neutral -> TriptzIconSource.Brand(TriptzBrandIcons.Tag)
        InlineTagStatusTone.Success -> TriptzIconSource.Brand(TriptzBrandIcons.Check)
        InlineTagStatusTone.Warning -> TriptzIconSource.Brand(TriptzBrandIcons.Warning)
        InlineTagStatusTone.Error -> TriptzIconSource.Brand(TriptzBrandIcons.Error)
    }

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(container)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TriptzIcon(
            source = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = accent,
        )
        Text(
            text = text,
            color = accent,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Shows count over limit, with a prefix when isFull; e.g. 2 of 5 renders 2/5, and 5 of 5 renders
 * the prefix followed by 5/5. The full background is the same literal as the badge's Warning
 * container, and the text colour matches the Warning accent.
 */
@Composable
private fun InlineTagCounterPill(
    count: Int,
    limit: Int,
    isFull: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (isFull) {
                    Color(0xFFFFF7ED)
                } else {
                    TriptzColors.BackgroundTertiary
                },
            )
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = buildString {
                if (isFull) append("已满 ")
                append(count)
                append('/')
                append(limit)
            },
            color = if (isFull) TriptzColors.Favorite else TriptzColors.TextSecondary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Static placeholder with an icon tile beside a title and a body; it has no interaction and reads
 * only its two strings.
 */
@Composable
private fun InlineTagEmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.BackgroundSecondary)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(TriptzColors.BrandGreenTint)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Tag,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = TriptzColors.BrandGreenDark,
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = TriptzColors.TextPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = body,
                color = TriptzColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Internal rather than private, so other code in the module can reuse the chip. Brand and Muted
 * choose the background and content colours. Only the close icon is clickable, and it carries the
 * chip's test tag with a -remove suffix.
 */
@Composable
internal fun InlineTagChip(
    text: String,
    testTag: String,
    tone: InlineTagChipTone,
    onRemove: () -> Unit,
) {
    val background = when (tone) {
        InlineTagChipTone.Brand -> TriptzColors.BrandGreenTint
        InlineTagChipTone.Muted -> TriptzColors.BackgroundTertiary
    }
    val content = when (tone) {
        InlineTagChipTone.Brand -> TriptzColors.BrandGreenDark
        InlineTagChipTone.Muted -> TriptzColors.TextSecondary
    }

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(background)
            .padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = text,
            color = content,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
        TriptzBrandIcon(
            icon = TriptzBrandIcons.Close,
            contentDescription = null,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onRemove)
                .padding(2.dp)
                .size(14.dp)
                .testTag("$testTag-remove"),
            tint = content,
        )
    }
}

/**
 * How long, in milliseconds, a success note stays before the second effect in InlineTagEditor
 * clears it.
 */
private const val INLINE_TAG_SUCCESS_FEEDBACK_DURATION_MILLIS = 1600L
