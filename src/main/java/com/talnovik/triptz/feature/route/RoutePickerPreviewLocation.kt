/*
 * Holds one previewed picker location. Its coordinate and provider fields are nullable, so a
 * location may lack them.
 */
package com.talnovik.triptz.feature.route

private data class RoutePickerPreviewLocation(
    val id: String,
    val name: String,
    val dayName: String,
    val address: String,
    val longitude: Double?,
    val latitude: Double?,
    val coordinateReference: String?,
    val poiId: String?,
    val providerSource: String?,
    val adminCode: String?,
)
