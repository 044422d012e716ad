package com.talnovik.triptz.feature.im

/**
 * Payload of the hub's "im-event"; built by the SignalR client's Gson. Receivers only use its
 * arrival as a refresh signal, so no field is read.
 */
class ImRealtimeEventPayload
