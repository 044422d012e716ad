/*
 * Turns a located city into a home region. It then decides whether to follow that city, from the
 * saved region's source and the city the user already declined.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.core.location.ResolvedCity

/**
 * Copies code, name and fullName unchanged; only the source is set here, and it is AutoLocated
 * unless the caller gives another.
 */
fun ResolvedCity.toHomeSavedRegion(
    source: HomeRegionSource = HomeRegionSource.AutoLocated,
): HomeSavedRegion =
    HomeSavedRegion(
        code = code,
        name = name,
        fullName = fullName,
        source = source,
    )

/**
 * A region that was not picked by hand follows the located city silently; a manual pick is only
 * questioned for a city the user has not already declined.
 */
fun resolveAutoLocateDecision(
    savedRegion: HomeSavedRegion,
    city: ResolvedCity,
    declinedCityCode: String?,
): AutoLocateDecision =
    when {
        city.code == savedRegion.code -> AutoLocateDecision.None
        savedRegion.source != HomeRegionSource.Manual -> AutoLocateDecision.SilentSwitch
        // Example: with a saved Manual region A and a located city B, a declinedCityCode of B
        // gives None, while null or any other code gives PromptSwitch.
        city.code == declinedCityCode -> AutoLocateDecision.None
        else -> AutoLocateDecision.PromptSwitch
    }
