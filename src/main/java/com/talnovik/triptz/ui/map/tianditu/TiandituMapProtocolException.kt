/*
 * Wraps a protocol error in an IllegalArgumentException whose message is the error code.
 */
package com.talnovik.triptz.ui.map.tianditu

class TiandituMapProtocolException(val error: TiandituMapProtocolError) :
    IllegalArgumentException(error.code)
