/*
 * Pairs a provider with its raw URI string. Equality and the hash use both fields, while toString
 * hides the URI value.
 */
package com.talnovik.triptz.core.map.external

class ExternalMapUri(
    val provider: ExternalMapProvider,
    val value: String,
) {
    override fun equals(other: Any?): Boolean = other is ExternalMapUri && provider == other.provider && value == other.value
    override fun hashCode(): Int = 31 * provider.hashCode() + value.hashCode()
    override fun toString(): String = "ExternalMapUri(provider=$provider, value=<redacted>)"
}
