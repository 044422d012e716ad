/*
 * Each message kind is paired with the exact string used on the wire, and that string can be
 * turned back into the kind.
 */
package com.talnovik.triptz.ui.map.tianditu

enum class TiandituMapMessageType(val wireValue: String) {
    INITIALIZE("initialize"),
    RENDER("render"),
    CANCEL("cancel"),
    READY("ready"),
    MAP_CLICK("mapClick"),
    CAMERA_IDLE("cameraIdle"),
    EXTERNAL_MAP_RESULT("externalMapResult"),
    HELLO("hello"),
    ERROR("error");

    companion object {
        /**
         * The lookup scans entries in order and returns null for an unknown string, and matching
         * is case-sensitive, so "Render" yields null.
         */
        fun fromWireValue(value: String): TiandituMapMessageType? =
            entries.firstOrNull { it.wireValue == value }
    }
}
