/*
 * Returns a public content preview's id string, for use as a key selector.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.feature.content.PublicContentPreview

internal object HomeScreenHomeScreenLoadContentFeedClosure1x2 : (PublicContentPreview) -> String {
    override fun invoke(preview: PublicContentPreview): String = preview.id
}
