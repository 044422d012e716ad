/*
 * Immutable data class holding one supply entry's text fields, quantity, sort value, three flags
 * and assignee ids.
 */
package com.talnovik.triptz.feature.trip

/**
 * Only remark may be null, and every other field must be given.
 */
internal data class TripSupplyPreview(
    val id: String,
    val name: String,
    val categoryCode: String,
    val category: String,
    val quantity: Int,
    val owner: String,
    val progress: String,
    val status: String,
    val pending: Boolean,
    val minePending: Boolean,
    val myConfirmed: Boolean,
    val sort: Int,
    val remark: String?,
    val assigneeUserIds: List<String>,
)
