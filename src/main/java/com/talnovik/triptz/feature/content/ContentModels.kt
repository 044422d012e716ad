/*
 * Public interactions are allowed for content that is not owned, and for owned content only when
 * status is 5 and visibility is 1.
 */
package com.talnovik.triptz.feature.content

val PublicContentPreview.allowsPublicInteractions: Boolean
    get() = detailSource !is ContentDetailSource.Owned || status == 5 && visibility == 1
