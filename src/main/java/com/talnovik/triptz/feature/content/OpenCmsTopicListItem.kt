/*
 * Serializable topic list entry; description, hot flag and heat score default when absent.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

@Serializable
data class OpenCmsTopicListItem(
    val id: String,
    val name: String,
    val slug: String,
    val description: String? = null,
    val isHot: Boolean = false,
    val heatScore: Long = 0
)
