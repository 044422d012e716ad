/*
 * Module-internal error code strings, each value spelled exactly like its constant name, so a code
 * seen in text maps straight back to its identifier.
 */
package com.talnovik.triptz.ui.map.tianditu

internal object TiandituMapErrorCodes {
  const val INVALID_JSON = "INVALID_JSON"
  /**
   * This code and the five after it name size or count limits: nesting depth, string length,
   * items, whole payload, points and markers.
   */
  const val JSON_TOO_DEEP = "JSON_TOO_DEEP"
  const val STRING_TOO_LONG = "STRING_TOO_LONG"
  const val TOO_MANY_ITEMS = "TOO_MANY_ITEMS"
  const val PAYLOAD_TOO_LARGE = "PAYLOAD_TOO_LARGE"
  const val TOO_MANY_POINTS = "TOO_MANY_POINTS"
  const val TOO_MANY_MARKERS = "TOO_MANY_MARKERS"
  const val MISSING_FIELD = "MISSING_FIELD"
  const val INVALID_FIELD = "INVALID_FIELD"
  const val UNSUPPORTED_TYPE = "UNSUPPORTED_TYPE"
  const val UNSUPPORTED_VERSION = "UNSUPPORTED_VERSION"
  /**
   * These two codes cover an absent identifier, and the mismatch codes below cover an identifier
   * that does not match.
   */
  const val MISSING_REQUEST_ID = "MISSING_REQUEST_ID"
  const val MISSING_COMMAND_ID = "MISSING_COMMAND_ID"
  const val NONCE_MISMATCH = "NONCE_MISMATCH"
  const val COMMAND_ID_MISMATCH = "COMMAND_ID_MISMATCH"
  const val INVALID_SCHEMA = "INVALID_SCHEMA"
  const val INVALID_COORDINATE = "INVALID_COORDINATE"
  const val INVALID_COORDINATE_REFERENCE = "INVALID_COORDINATE_REFERENCE"
  const val INVALID_BOUNDS = "INVALID_BOUNDS"
  const val INVALID_NONCE = "INVALID_NONCE"
  /**
   * These two codes concern the opening hello exchange.
   */
  const val EXPECTED_HELLO = "EXPECTED_HELLO"
  const val HELLO_REQUIRES_BOOTSTRAP = "HELLO_REQUIRES_BOOTSTRAP"
  const val UNSAFE_ERROR_MESSAGE = "UNSAFE_ERROR_MESSAGE"
}
