/*
 * Models a serializable category tree in which each node recursively nests its child nodes.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

/**
 * Defaulted properties let serialized input omit path, level, sort and children.
 */
@Serializable
data class OpenCmsCategoryNode(
    val id: String,
    val name: String,
    val slug: String,
    val path: String = "",
    val level: Int = 0,
    val sort: Int = 0,
    val children: List<OpenCmsCategoryNode> = emptyList(),
)
