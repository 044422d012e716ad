/*
 * Loads feedback type options and submits feedback through FeedbackApi.
 */
package com.talnovik.triptz.feature.feedback

import com.talnovik.triptz.core.network.requireSuccess

class FeedbackRepository(
    private val api: FeedbackApi
) {
    suspend fun getTypes(): List<FeedbackTypeOption> = api.getTypes().requireData()

    suspend fun submit(request: SubmitFeedbackRequest) {
        // Whatever requireSuccess returns is ignored, so a submit call yields no data.
        api.submit(request).requireSuccess()
    }
}
