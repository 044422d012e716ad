/*
 * Tests two helpers of the reference center with no composition or network. cmsCandidatesOf
 * filters search hits against candidates that are already linked. navigateBack unwinds three
 * MutableState layers in turn: the delete confirmation, the manage draft and the sheet mode. The
 * leave callback is only reached after all three are closed.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The reference center's rules: which search hits are offered, and what back closes first. */
class TripReferenceRulesTest {
    /**
     * Builds a search hit whose title is derived from its id and whose source scope is passed as a
     * string.
     */
    private fun hit(id: String, scope: String) = TravelTripCmsReferenceSearchItem(cmsContentId = id, title = "t$id", sourceScope = scope)

    @Test
    fun linkedSourcesAreNotOfferedAgain() {
        val linked = listOf(TravelTripCmsReferenceItem(id = "ref-1", cmsContentId = "a", title = "ta").toTripReferenceCandidate())
        // Hit a is dropped because a linked candidate has the same content id. Hit b survives, and
        // its meta is the Favorite source title, chosen from the favorite scope string.
        val candidates = cmsCandidatesOf(listOf(hit("a", "mine"), hit("b", "favorite")), linked)
        assertEquals(listOf("b"), candidates.map { it.sourceId })
        assertEquals(TripReferenceSource.Favorite.title, candidates.single().meta)
        assertEquals("ref-1", linked.single().linkedReferenceId)
    }

    @Test
    fun backClosesTheInnermostLayerFirst() {
        var left = false
        // One draft fills both the delete and the manage layers, so the first back closes only the
        // delete layer.
        val draft = TripReferenceManageDraft(TripReferenceType.Cms, TravelTripCmsReferenceItem(id = "r", cmsContentId = "a", title = "ta").toTripReferenceCandidate())
        val delete = mutableStateOf<TripReferenceManageDraft?>(draft)
        val manage = mutableStateOf<TripReferenceManageDraft?>(draft)
        val sheet = mutableStateOf<TripReferenceSheetMode?>(TripReferenceSheetMode.Manage)
        navigateBack({ left = true }, delete, manage, sheet)
        assertNull(delete.value)
        navigateBack({ left = true }, delete, manage, sheet)
        assertNull(manage.value); assertNull(sheet.value)
        // From CandidatePicker, back steps to TypePicker; two further backs are needed before
        // leave has been called.
        sheet.value = TripReferenceSheetMode.CandidatePicker
        navigateBack({ left = true }, delete, manage, sheet)
        assertEquals(TripReferenceSheetMode.TypePicker, sheet.value)
        navigateBack({ left = true }, delete, manage, sheet)
        navigateBack({ left = true }, delete, manage, sheet)
        assertTrue(left)
    }
}
