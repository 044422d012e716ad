/*
 * Wraps an image upload failure together with the index of the image that failed.
 */
package com.talnovik.triptz.feature.content

internal class ContentImageUploadException(
    val imageIndex: Int,
    cause: Throwable,
) : Exception(cause)
