/*
 * Maps an admin suggestion to its tiandituCode, usable as a key function over suggestions.
 */
package com.talnovik.triptz.core.map.tianditu

internal object TiandituWebServiceClientSearchCompensationCandidatesClosure3 : (TiandituAdminSuggestion) -> String {
    override fun invoke(suggestion: TiandituAdminSuggestion): String = suggestion.tiandituCode
}
