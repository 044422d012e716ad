package com.talnovik.triptz.core.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthRecoveryActionTest {
    private fun parse(url: String) = AuthRecoveryAction.fromDeepLink(url)

    @Test
    fun appSchemeLinksNameTheirTargets() {
        assertEquals(AuthRecoveryAction.PaymentRecovery("P1", "tok"), parse("triptz://pay/result?orderNo=P1&recoveryToken=tok"))
        assertEquals(AuthRecoveryAction.PaymentRecovery("P1", null), parse("triptz://pay/result/?orderNo=P1&recoveryToken="))
        assertEquals(AuthRecoveryAction.TripInvite("AB 12"), parse("triptz://trip-invite/AB%2012"))
        assertEquals(AuthRecoveryAction.RoutePublicDetail("coast-road"), parse("triptz://share/routes/coast-road"))
        assertEquals(AuthRecoveryAction.ContentPublicDetail("42"), parse("triptz://share/cms/contents/42"))
        assertEquals(AuthRecoveryAction.GuidePublicDetail("li-wei"), parse("triptz://share/guides/li-wei"))
        assertEquals(AuthRecoveryAction.TripDetail("t-9"), parse("triptz://trips/t-9"))
        assertEquals(AuthRecoveryAction.MembershipCenter, parse("triptz://membership"))
        assertEquals(AuthRecoveryAction.MyOrders, parse("triptz://orders"))
        assertEquals(AuthRecoveryAction.GuideWorkbench, parse("triptz://guide-workbench"))
        assertEquals(AuthRecoveryAction.GuideApplication, parse("triptz://guide-application"))
        assertEquals(AuthRecoveryAction.GuideBuyerBooking("b-3"), parse("triptz://guide-bookings?bookingId=b-3"))
        assertEquals(AuthRecoveryAction.GuideBuyerBooking(null), parse("triptz://guide-bookings"))
    }

    @Test
    fun mobileH5LinksCarryTheTargetInQueryOrPath() {
        assertEquals(AuthRecoveryAction.MyOrders, parse("https://m.mobile-h5.example/index.html?path=/orders"))
        assertEquals(AuthRecoveryAction.TripDetail("t-1"), parse("https://m.mobile-h5.example/x?target=trips/t-1"))
        assertEquals(AuthRecoveryAction.RoutePublicDetail("r-1"), parse("https://m.mobile-h5.example/share/routes/r-1"))
        assertEquals(AuthRecoveryAction.TripInvite("home"), parse("https://m.mobile-h5.example/"))
    }

    @Test
    fun incompleteOrUnknownLinksGiveNothing() {
        assertNull(parse("triptz://pay/result"))
        assertNull(parse("triptz://trips/"))
        assertNull(parse("triptz://membership/x"))
        assertNull(parse("triptz://messages"))
        assertNull(parse("https://other.example/orders"))
        assertNull(parse("not a uri"))
    }
}
