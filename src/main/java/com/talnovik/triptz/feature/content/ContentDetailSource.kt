/*
 * An id tagged as Owned or Public, letting callers branch on which kind of detail it names.
 */
package com.talnovik.triptz.feature.content

sealed interface ContentDetailSource {
    val id: String

    data class Owned(override val id: String) : ContentDetailSource

    data class Public(override val id: String) : ContentDetailSource
}
