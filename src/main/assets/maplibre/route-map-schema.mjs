// Message shapes of the MapLibre route map bridge (MapLibreRouteMapProtocol on the Android side):
// every envelope has exactly version, type, requestId, nonce and payload, and every key set is exact.

export const PROTOCOL_VERSION = 1;
export const CLIENT = "maplibre-route-map-h5";
const MAX_SAFE_NONCE = Number.MAX_SAFE_INTEGER;
const MAX_MESSAGE_BYTES = 64 * 1024;
const MAX_LATITUDE = 85.051129;

const ENVELOPE_KEYS = ["nonce", "payload", "requestId", "type", "version"];
const INITIALIZE_KEYS = ["attributionText", "mode", "privacyPolicyUrl", "resourceBaseUrl", "reviewNumber", "source", "styleVersion", "termsUrl", "tileSchemaVersion"];
const RENDER_KEYS = ["camera", "cameraCommandId", "markers", "mode", "routePoints", "viewportInsetsDp"];

function hasExactKeys(value, keys) {
  if (value === null || typeof value !== "object" || Array.isArray(value)) return false;
  const actual = Object.keys(value).sort();
  return actual.length === keys.length && actual.every((key, index) => key === keys[index]);
}

function isNonce(value) {
  return Number.isInteger(value) && value >= 1 && value <= MAX_SAFE_NONCE;
}

/** A page generation for the hello: a safe integer that differs per page load. */
export function newGeneration() {
  return Math.floor(Math.random() * 1e12) + 1;
}

/** Parses one host message; null unless it is a well-formed initialize or render. */
export function parseHostMessage(raw) {
  if (typeof raw !== "string" || new TextEncoder().encode(raw).length > MAX_MESSAGE_BYTES) return null;
  let message;
  try { message = JSON.parse(raw); } catch (error) { return null; }
  if (!hasExactKeys(message, ENVELOPE_KEYS) || message.version !== PROTOCOL_VERSION || !isNonce(message.nonce)) return null;
  if (typeof message.requestId !== "string") return null;
  if (message.type === "initialize" && /^initialize-\d+$/.test(message.requestId) && hasExactKeys(message.payload, INITIALIZE_KEYS)) return message;
  if (message.type === "render" && /^render-\d+-\d+$/.test(message.requestId) && hasExactKeys(message.payload, RENDER_KEYS)) return message;
  return null;
}

function envelope(type, requestId, nonce, payload) {
  return JSON.stringify({ version: PROTOCOL_VERSION, type: type, requestId: requestId, nonce: nonce, payload: payload });
}

export function helloMessage(generation, webgl2Supported) {
  return envelope("hello", null, generation, { client: CLIENT, generation: generation, webgl2Supported: webgl2Supported });
}

export function readyMessage(requestId, nonce, evidence) {
  return envelope("ready", requestId, nonce, {
    webgl2: true,
    dpr: evidence.dpr,
    canvasWidth: evidence.canvasWidth,
    canvasHeight: evidence.canvasHeight,
    cssWidth: evidence.cssWidth,
    cssHeight: evidence.cssHeight,
    renderedFeatureCount: evidence.renderedFeatureCount,
    spriteLoaded: true
  });
}

export function renderedMessage(requestId, nonce, cameraCommandId, markerCount, routePointCount) {
  return envelope("rendered", requestId, nonce, { cameraCommandId: cameraCommandId, markerCount: markerCount, routePointCount: routePointCount });
}

export function errorMessage(requestId, nonce, code, retryable) {
  return envelope("error", requestId, nonce, { code: code, retryable: retryable });
}

function wrapLongitude(value) {
  if (value >= -180 && value <= 180) return value;
  const wrapped = ((value + 180) % 360 + 360) % 360 - 180;
  return wrapped === -180 && value > 0 ? 180 : wrapped;
}

function clampLatitude(value) {
  return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, value));
}

export function wgs84Point(lngLat) {
  return { longitude: wrapLongitude(lngLat.lng), latitude: clampLatitude(lngLat.lat), coordinateReference: "wgs84" };
}

export function cameraIdleMessage(nonce, map, source, cameraCommandId) {
  const bounds = map.getBounds();
  const west = wrapLongitude(bounds.getWest());
  const east = wrapLongitude(bounds.getEast());
  const wholeWorld = bounds.getEast() - bounds.getWest() >= 360;
  return envelope("cameraIdle", null, nonce, {
    center: wgs84Point(map.getCenter()),
    zoom: Math.max(0, Math.min(22, map.getZoom())),
    mapBound: {
      west: wholeWorld ? -180 : west,
      south: clampLatitude(bounds.getSouth()),
      east: wholeWorld ? 180 : east,
      north: clampLatitude(bounds.getNorth()),
      crossesAntimeridian: !wholeWorld && west > east
    },
    source: source,
    cameraCommandId: cameraCommandId
  });
}

export function mapClickMessage(nonce, lngLat) {
  return envelope("mapClick", null, nonce, { point: wgs84Point(lngLat), gesture: true });
}

export function legalOpenMessage(nonce, url) {
  return envelope("legalOpen", null, nonce, { url: url, gesture: true });
}
