/*
 * Maps a content preview to its id string, used as a key selector.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.feature.content.PublicContentPreview

internal object HomeScreenSeedContentFeedStateClosure2 : (PublicContentPreview) -> String {
    override fun invoke(preview: PublicContentPreview): String = preview.id
}
