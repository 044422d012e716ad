/*
 * Supplies the tag section of the trip form as a composable ColumnScope lambda. It connects
 * caller-owned MutableState holders for tags, draft text, error message and input focus to
 * InlineTagEditor. On each invoke it reads the current values, builds remembered callbacks that
 * write back into the same holders, and passes both down. Any write causes a recomposition that
 * reads the new values again. An error stored during editing takes priority over the validation
 * error passed in from outside.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.talnovik.triptz.ui.component.InlineTagChipTone
import com.talnovik.triptz.ui.component.InlineTagEditor
import com.talnovik.triptz.ui.component.TagEditorRules
import com.talnovik.triptz.ui.component.commitTagDraft

/**
 * The caller owns every holder, and this object only reads and writes through them, so tags and
 * draft text outlive each recomposition of this block.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x4(
    private val tagsDraftState: MutableState<String>,
    private val tagsErrorMessageState: MutableState<String?>,
    private val tagsState: MutableState<List<String>>,
    private val tagsValidationError: String?,
    private val tagsFocusRequester: FocusRequester,
    private val isTagsInputFocusedState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val tags = tagsState.value
        val tagsDraft = tagsDraftState.value
        // The keys are the holder objects, so the lambda is rebuilt only when the caller passes
        // different holders. Typing also clears the stored error, so an old rejection message goes
        // away as soon as the draft changes.
        val onTagsDraftChange = remember(tagsDraftState, tagsErrorMessageState) {
            { tagsDraft: String ->
                tagsDraftState.value = tagsDraft
                tagsErrorMessageState.value = null
                Unit
            }
        }
        // This handler is wired to onCommitDraft below. It is built by another closure class that
        // receives the tags, draft and error holders.
        val onClearTagsDraft = remember(tagsState, tagsDraftState, tagsErrorMessageState) {
            TripCreateEditScreenTripCreateEditScreenClosure1x4x4x2x1(tagsState, tagsDraftState, tagsErrorMessageState)
        }
        val onRemoveTag = remember(tagsState, tagsErrorMessageState) {
            TripCreateEditScreenTripCreateEditScreenClosure1x4x4x3x1(tagsState, tagsErrorMessageState)
        }
        // Runs commitTagDraft on the current list with the slot and label-length limits. It then
        // stores the returned list and message together, so a null message in the result clears
        // the previous error.
        val onAddTag = remember(tagsState, tagsErrorMessageState) {
            { tag: String ->
                val result = commitTagDraft(
                    tagsState.value,
                    tag,
                    TagEditorRules(TripEditorTagSlotsLimit, TripEditorTagLabelCharacterLimit)
                )
                tagsState.value = result.tags
                tagsErrorMessageState.value = result.errorMessage
                Unit
            }
        }
        val suggestedTags = TRIP_SUGGESTED_TAGS
        // Suggestions are shown only while the input has focus.
        val isTagsInputFocused = isTagsInputFocusedState.value
        // With no keys, one lambda is kept for the life of this call site.
        val onInputFocusedChange = remember {
            { focused: Boolean ->
                isTagsInputFocusedState.value = focused
                Unit
            }
        }
        // The local error wins over the outside one. For example, if the local value is null and
        // tagsValidationError is "x", the editor shows "x".
        val tagsErrorMessage = tagsErrorMessageState.value
        // The testTag string is how UI tests locate this editor.
        InlineTagEditor(
            tags = tags,
            draft = tagsDraft,
            onDraftChange = onTagsDraftChange,
            onCommitDraft = onClearTagsDraft,
            onRemoveTag = onRemoveTag,
            onAddSuggestedTag = onAddTag,
            suggestedTags = suggestedTags,
            showSuggestions = isTagsInputFocused,
            onFocusChange = onInputFocusedChange,
            testTag = "trip-create-tags",
            placeholder = "\u8f93\u5165\u6807\u7b7e\u540e\u70b9\u6dfb\u52a0",
            emptyBody = "\u8fd8\u6ca1\u8bbe\u7f6e\u6807\u7b7e\uff0c\u5148\u8865\u51e0\u4e2a\u8fd9\u6b21\u884c\u7a0b\u7684\u5173\u952e\u8bcd",
            helperText = "\u652f\u6301\u9017\u53f7\u6216\u7a7a\u683c\u5206\u9694\uff1b\u5355\u6807\u7b7e\u96506\u5b57\uff0c\u6700\u591a5\u4e2a",
            errorMessage = tagsErrorMessage ?: tagsValidationError,
            limit = TripEditorTagSlotsLimit,
            tone = InlineTagChipTone.Brand,
            focusRequester = tagsFocusRequester
        )
    }
}
