/*
 * Maps each feedback source platform to an integer code, with Android as 1.
 */
package com.talnovik.triptz.feature.feedback

enum class FeedbackSourcePlatform(val value: Int) {
    Android(1)
}
