/*
 * Pairs search hits with admin suggestions, which default to empty; toString shows only the two
 * counts.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituSearchResult(
    val items: List<TiandituSearchItem>,
    val suggestions: List<TiandituAdminSuggestion> = emptyList(),
) {
    override fun toString(): String =
        "TiandituSearchResult(itemCount=${items.size}, suggestionCount=${suggestions.size})"
}
