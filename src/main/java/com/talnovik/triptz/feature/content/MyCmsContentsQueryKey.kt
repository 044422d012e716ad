/*
 * Keyword, page and page size are held together; as a data class, keys with equal fields compare
 * equal.
 */
package com.talnovik.triptz.feature.content

data class MyCmsContentsQueryKey(
  val keyword: String?,
  val page: Int,
  val pageSize: Int,
)
