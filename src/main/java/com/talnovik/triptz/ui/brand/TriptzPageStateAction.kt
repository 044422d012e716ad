/*
 * Holds a page state button's label and click handler, rejecting blank labels.
 */
package com.talnovik.triptz.ui.brand

class TriptzPageStateAction(
    val label: String,
    val onClick: () -> Unit,
) {
    init {
        require(label.isNotBlank()) { "页面状态操作文案不能为空" }
    }
}
