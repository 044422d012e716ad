/*
 * Splits a typed draft into tags and merges them into the current list. A length or count
 * violation returns the current tags with the draft kept and an error message. Success returns the
 * merged tags and clears the draft.
 */
@file:JvmName("TagEditorRulesKt")

package com.talnovik.triptz.ui.component

/**
 * Keeps the order of first occurrence, so " a ", "b", "a" gives [a, b].
 */
fun normalizeTags(values: List<String>): List<String> = values
  .asSequence()
  .map(String::trim)
  .filter(String::isNotEmpty)
  .distinct()
  .toList()

fun commitTagDraft(
  currentTags: List<String>,
  draft: String,
  rules: TagEditorRules
): TagCommitResult {
  val normalizedCurrentTags = normalizeTags(currentTags)
  // Tags may be separated by ASCII commas, full-width commas or whitespace
  val parsedTags = draft
    .split(Regex("[,，\\s]+"))
    .filter(String::isNotBlank)
    .let(::normalizeTags)

  if (parsedTags.isEmpty()) return TagCommitResult(normalizedCurrentTags, "")

  val maxTagLength = rules.maxTagLength
  if (maxTagLength != null && parsedTags.any { it.length > maxTagLength }) {
    return TagCommitResult(
      tags = normalizedCurrentTags,
      remainingDraft = draft,
      errorMessage = "单个标签不能超过 $maxTagLength 个字"
    )
  }

  val mergedTags = normalizeTags(normalizedCurrentTags + parsedTags)
  val maxTagCount = rules.maxTagCount
  // The count is checked after merging, so tags that are already present add nothing: with max 3,
  // tags [a, b] and draft "b c" give [a, b, c].
  if (maxTagCount != null && mergedTags.size > maxTagCount) {
    return TagCommitResult(
      tags = normalizedCurrentTags,
      remainingDraft = draft,
      errorMessage = "最多添加 $maxTagCount 个标签"
    )
  }

  return TagCommitResult(tags = mergedTags, remainingDraft = "")
}
