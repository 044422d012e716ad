// The MapLibre route map page: greets the host over the triptzMapLibreRouteMap bridge, loads the
// style it is initialized with, reports ready once the map has drawn, then draws each render.
import * as maplibregl from "./vendor/maplibre-gl.mjs";
import * as schema from "./route-map-schema.mjs";
import * as policy from "./route-map-policy.mjs";

const bridge = window.triptzMapLibreRouteMap;
const generation = schema.newGeneration();
const READY_TIMEOUT_MS = 25000;
let hostNonce = null;
let initializeRequestId = null;
let map = null;
let mode = "preview";
let labelFont = null;
let pendingCameraCommandId = null;
let failed = false;

function post(text) {
  if (bridge && !failed) bridge.postMessage(text);
}

function fail(requestId, code, retryable) {
  post(schema.errorMessage(requestId, hostNonce, code, retryable));
  failed = true;
}

function supportsWebGl2() {
  try {
    return !!document.createElement("canvas").getContext("webgl2");
  } catch (error) {
    return false;
  }
}

function showLegal(init) {
  document.getElementById("attribution").textContent = init.attributionText;
  const review = document.getElementById("review-number");
  review.textContent = init.reviewNumber || "";
  review.hidden = !init.reviewNumber;
  const legal = document.getElementById("legal");
  const links = policy.legalLinks(init);
  legal.querySelectorAll("a").forEach((anchor) => anchor.remove());
  links.forEach((link) => {
    const anchor = document.createElement("a");
    anchor.href = link.url;
    anchor.textContent = link.label;
    anchor.addEventListener("click", (event) => {
      event.preventDefault();
      post(schema.legalOpenMessage(hostNonce, link.url));
    });
    legal.appendChild(anchor);
  });
  legal.hidden = false;
}

function addRouteLayers() {
  map.addSource("triptz-route", { type: "geojson", data: { type: "FeatureCollection", features: [] } });
  map.addSource("triptz-markers", { type: "geojson", data: { type: "FeatureCollection", features: [] } });
  map.addLayer({ id: "triptz-route-line", type: "line", source: "triptz-route", layout: { "line-join": "round", "line-cap": "round" }, paint: { "line-color": "#1f9d6b", "line-width": 4, "line-opacity": 0.9 } });
  map.addLayer({ id: "triptz-marker-dot", type: "circle", source: "triptz-markers", paint: { "circle-radius": ["case", ["get", "selected"], 9, 7], "circle-color": ["case", ["get", "selected"], "#f2994a", "#1f9d6b"], "circle-stroke-color": "#ffffff", "circle-stroke-width": 2 } });
  map.addLayer({ id: "triptz-marker-label", type: "symbol", source: "triptz-markers", layout: { "text-field": ["get", "title"], "text-font": [labelFont], "text-size": 12, "text-offset": [0, 1.3], "text-anchor": "top", "text-optional": true }, paint: { "text-color": "#1f2d27", "text-halo-color": "#ffffff", "text-halo-width": 1.2 } });
}

function readyEvidence() {
  const canvas = map.getCanvas();
  const rect = canvas.getBoundingClientRect();
  return {
    dpr: Math.min(8, Math.max(1, canvas.width / rect.width)),
    canvasWidth: canvas.width,
    canvasHeight: canvas.height,
    cssWidth: rect.width,
    cssHeight: rect.height,
    renderedFeatureCount: map.queryRenderedFeatures().length
  };
}

async function initialize(message) {
  const init = message.payload;
  hostNonce = message.nonce;
  initializeRequestId = message.requestId;
  let loaded;
  try {
    loaded = await policy.loadStyle(init);
  } catch (error) {
    fail(initializeRequestId, error instanceof policy.PolicyError ? error.code : "STYLE_LOAD_FAILED", true);
    return;
  }
  labelFont = loaded.labelFont;
  maplibregl.setWorkerUrl(new URL("vendor/maplibre-gl-worker.mjs", document.baseURI).href);
  map = new maplibregl.Map({
    container: "map",
    style: loaded.style,
    center: [104.1954, 35.8617],
    zoom: 4,
    attributionControl: false,
    dragRotate: false,
    pitchWithRotate: false,
    fadeDuration: 0
  });
  map.touchZoomRotate.disableRotation();
  const timeout = setTimeout(() => fail(initializeRequestId, "READY_TIMEOUT", true), READY_TIMEOUT_MS);
  // A resource that fails to load before the map is ready is terminal; style warnings are not.
  map.on("error", (event) => {
    if (event.error && event.error.status !== undefined && !map.loaded()) {
      clearTimeout(timeout);
      fail(initializeRequestId, "RESOURCE_LOAD_FAILED", true);
    }
  });
  map.on("webglcontextlost", () => fail(initializeRequestId, "WEBGL_CONTEXT_LOST", false));
  map.once("load", () => {
    addRouteLayers();
    showLegal(init);
    map.once("idle", () => {
      clearTimeout(timeout);
      if (failed) return;
      if (map.listImages().length === 0) {
        fail(initializeRequestId, "SPRITE_LOAD_FAILED", true);
        return;
      }
      const evidence = readyEvidence();
      if (evidence.renderedFeatureCount === 0) {
        fail(initializeRequestId, "NOTHING_RENDERED", true);
        return;
      }
      post(schema.readyMessage(initializeRequestId, hostNonce, evidence));
    });
  });
  map.on("moveend", (event) => {
    if (pendingCameraCommandId !== null) {
      const commandId = pendingCameraCommandId;
      pendingCameraCommandId = null;
      post(schema.cameraIdleMessage(hostNonce, map, "programmatic", commandId));
    } else if (event.originalEvent) {
      post(schema.cameraIdleMessage(hostNonce, map, "user", null));
    }
  });
  map.on("click", (event) => {
    if (mode === "picker" && event.originalEvent) post(schema.mapClickMessage(hostNonce, event.lngLat));
  });
}

function toFeature(point, properties) {
  return { type: "Feature", properties: properties, geometry: { type: "Point", coordinates: [point.longitude, point.latitude] } };
}

function render(message) {
  const payload = message.payload;
  mode = payload.mode;
  map.getSource("triptz-markers").setData({
    type: "FeatureCollection",
    features: payload.markers.map((marker) => toFeature(marker.point, { id: marker.id, title: marker.title, selected: marker.selected }))
  });
  map.getSource("triptz-route").setData({
    type: "FeatureCollection",
    features: payload.routePoints.length < 2 ? [] : [{
      type: "Feature",
      properties: {},
      geometry: { type: "LineString", coordinates: payload.routePoints.map((point) => [point.longitude, point.latitude]) }
    }]
  });
  map.setPadding(policy.padding(payload.viewportInsetsDp));
  const move = policy.cameraMove(payload.camera, payload.viewportInsetsDp);
  if (move && (payload.cameraCommandId !== null || move.kind === "fitBounds")) {
    pendingCameraCommandId = payload.cameraCommandId;
    if (move.kind === "focus") {
      map.jumpTo(move.options);
    } else {
      map.fitBounds(move.bounds, move.options);
    }
  }
  post(schema.renderedMessage(message.requestId, hostNonce, payload.cameraCommandId, payload.markers.length, payload.routePoints.length));
}

if (bridge) {
  bridge.onmessage = (event) => {
    const message = schema.parseHostMessage(event.data);
    if (!message || failed) return;
    if (message.type === "initialize" && hostNonce === null) {
      initialize(message);
    } else if (message.type === "render" && message.nonce === hostNonce && map) {
      try {
        render(message);
      } catch (error) {
        fail(message.requestId, "RENDER_FAILED", true);
      }
    }
  };
  const webgl2 = supportsWebGl2();
  post(schema.helloMessage(generation, webgl2));
}
