/*
 * Wraps PaylinkApi so that each call for providers, or for an order's detail, sync, payload or
 * recovery, returns the API response after requireData, with no state kept between calls.
 */
package com.talnovik.triptz.feature.paylink

class PaylinkRepository(private val api: PaylinkApi) {
    /**
     * The terminal defaults to android and is passed unchanged to the API.
     */
    suspend fun getProviders(terminal: String = "android"): List<OpenPaylinkProviderOption> =
        api.getProviders(terminal).requireData()

    suspend fun getOrder(orderNo: String): OpenPaylinkOrderDetail =
        api.getOrder(orderNo).requireData()

    suspend fun syncOrder(orderNo: String): OpenPaylinkOrderDetail =
        api.syncOrder(orderNo).requireData()

    suspend fun getPayload(orderNo: String): OpenPaylinkOrderPayload =
        api.getPayload(orderNo).requireData()

    suspend fun getRecovery(orderNo: String): OpenPaylinkOrderRecovery =
        api.getRecovery(orderNo).requireData()
}
