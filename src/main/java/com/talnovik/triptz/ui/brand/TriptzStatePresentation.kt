/*
 * Holds one page state's title, description and progress flag, and rejects blank text when it is
 * built.
 */
package com.talnovik.triptz.ui.brand

data class TriptzStatePresentation(
    val kind: TriptzStateKind,
    val title: String,
    val description: String,
    val isIndeterminateProgress: Boolean = false,
) {
    init {
        require(title.isNotBlank()) { "页面状态标题不能为空" }
        require(description.isNotBlank()) { "页面状态说明不能为空" }
    }
}
