/*
 * Filters clipboard invite text so a share code is returned once per clipboard entry and never for
 * the app's own copy. An entry is identified by timestamp plus text; markSelfCopiedInvite records
 * the app's copy, and consumeExternalInviteShareCode compares against it and the last handled
 * entry.
 */
package com.talnovik.triptz.feature.trip

class TripInviteClipboardGate {

    private var selfCopiedInviteSignature: String? = null
    private var lastHandledInviteSignature: String? = null

    fun markSelfCopiedInvite(text: String?, timestamp: Long) {
        val signature = clipboardSignature(text, timestamp) ?: return
        selfCopiedInviteSignature = signature
    }

    fun consumeExternalInviteShareCode(text: String?, timestamp: Long): String? {
        val shareCode = TripInviteToken.extractClipboardInviteShareCode(text) ?: return null
        val signature = clipboardSignature(text, timestamp) ?: return shareCode

        // A repeated or self-copied entry yields null, so each invite is offered only on its first
        // read.
        if (signature == selfCopiedInviteSignature || signature == lastHandledInviteSignature) {
            lastHandledInviteSignature = signature
            return null
        }

        lastHandledInviteSignature = signature
        return shareCode
    }

    private fun clipboardSignature(text: String?, timestamp: Long): String? {
        val raw = text ?: return null
        // The timestamp prefix keeps identical text copied at different times distinct.
        return "$timestamp:$raw"
    }
}
