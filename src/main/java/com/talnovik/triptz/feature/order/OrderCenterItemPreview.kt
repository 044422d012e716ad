/*
 * Order-center row display model: a business kind plus preformatted title, status, amount and
 * action text.
 */
package com.talnovik.triptz.feature.order

data class OrderCenterItemPreview(
    val id: String,
    val businessType: OrderBusinessTypePreview,
    val title: String,
    val subtitle: String,
    val statusText: String,
    val amountText: String,
    val actionText: String,
)
