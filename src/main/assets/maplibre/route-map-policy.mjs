// Which style a source may use, where its resources come from, which legal links it shows and how
// the host's camera and insets become MapLibre camera options.

const OPENFREEMAP_BASE = "https://tiles.openfreemap.org/";
const FIXTURE_BASE = new URL("fixture/", document.baseURI).href;
const OPENFREEMAP_LEGAL_LINKS = [
  { label: "OpenFreeMap", url: "https://openfreemap.org/" },
  { label: "OpenMapTiles", url: "https://openmaptiles.org/" },
  { label: "OpenStreetMap", url: "https://www.openstreetmap.org/copyright" }
];

/** The resource base a source is allowed to name; anything else is refused before a style loads. */
export function isAllowedResourceBase(source, resourceBaseUrl) {
  if (source === "openfreemap") return resourceBaseUrl === OPENFREEMAP_BASE;
  if (source === "fixture") return resourceBaseUrl === FIXTURE_BASE;
  if (source === "managed-gateway") return /^https:\/\/[a-z0-9.-]+\/route-map\/v1\/$/.test(resourceBaseUrl);
  return false;
}

/** Loads the style named by the manifest for this source and checks it against its tile schema. */
export async function loadStyle(init) {
  if (!isAllowedResourceBase(init.source, init.resourceBaseUrl)) throw new PolicyError("RESOURCE_BASE_REJECTED");
  const manifest = await fetchJson("styles/manifest.json");
  const entry = manifest.styles.find((item) =>
    item.styleVersion === init.styleVersion &&
    item.tileSchemaVersion === init.tileSchemaVersion &&
    item.sources.indexOf(init.source) >= 0);
  if (!entry) throw new PolicyError("STYLE_NOT_SUPPORTED");
  const [styleText, schema] = await Promise.all([
    fetchText("styles/" + entry.style),
    fetchJson("styles/" + entry.schema)
  ]);
  const style = JSON.parse(styleText.split("{resourceBaseUrl}").join(init.resourceBaseUrl));
  style.layers.forEach((layer) => {
    if (layer["source-layer"] && !(layer["source-layer"] in schema.vectorLayers)) throw new PolicyError("STYLE_SCHEMA_MISMATCH");
  });
  return { style: style, labelFont: entry.labelFont };
}

/** The links under the map: the source's attribution pages, then its terms and privacy policy. */
export function legalLinks(init) {
  const links = init.source === "openfreemap" ? OPENFREEMAP_LEGAL_LINKS.slice() : [];
  links.push({ label: "服务条款", url: init.termsUrl });
  links.push({ label: "隐私政策", url: init.privacyPolicyUrl });
  return links;
}

/** Viewport insets (dp) as MapLibre padding (CSS px are dp in the WebView). */
export function padding(insets) {
  return { top: insets.top, right: insets.right, bottom: insets.bottom, left: insets.left };
}

/** The camera move for a render's camera spec. */
export function cameraMove(camera, insets) {
  if (camera.kind === "focus" && camera.target) {
    return { kind: "focus", options: { center: [camera.target.longitude, camera.target.latitude], zoom: camera.zoom, padding: padding(insets), duration: 0 } };
  }
  if (camera.kind === "fitBounds" && camera.bounds) {
    const b = camera.bounds;
    const east = b.crossesAntimeridian ? b.east + 360 : b.east;
    return { kind: "fitBounds", bounds: [[b.west, b.south], [east, b.north]], options: { padding: padding(insets), duration: 0, maxZoom: 16 } };
  }
  return null;
}

export class PolicyError extends Error {
  constructor(code) {
    super(code);
    this.code = code;
  }
}

async function fetchText(path) {
  const response = await fetch(path, { credentials: "omit" });
  if (!response.ok) throw new PolicyError("STYLE_LOAD_FAILED");
  return response.text();
}

async function fetchJson(path) {
  return JSON.parse(await fetchText(path));
}
