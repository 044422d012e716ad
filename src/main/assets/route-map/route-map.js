(function () {
  "use strict";
  var bridge = window.triptzRouteMap;
  if (!bridge) return;
  var generation = Date.now() % 9000000000000 + 1;
  var hostNonce = null;
  var map = null;
  var overlays = [];
  var pendingCommandId = null;
  var initialized = false;
  var installed = [];
  var externalUris = [];
  var providerSchemes = { baidu: "baidumap:", amap: "androidamap:", tencent: "qqmap:" };
  var providerLabels = { baidu: "百度", amap: "高德", tencent: "腾讯" };

  function send(type, payload, extra) {
    var message = { protocolVersion: 1, type: type, nonce: hostNonce || generation, payload: payload };
    if (extra && extra.requestId) message.requestId = extra.requestId;
    bridge.postMessage(JSON.stringify(message));
  }

  function fail(code, requestId) {
    send("error", { code: code, message: "地图加载失败", retryable: true }, { requestId: requestId });
  }

  function point(lngLat) {
    return { longitude: lngLat.getLng(), latitude: lngLat.getLat(), coordinateReference: "tianditu" };
  }

  function emitCameraIdle() {
    if (!map) return;
    var bounds = map.getBounds();
    var southWest = bounds.getSouthWest();
    var northEast = bounds.getNorthEast();
    var payload = {
      center: point(map.getCenter()),
      zoom: Math.min(22, Math.max(1, map.getZoom())),
      mapBound: {
        west: southWest.getLng(),
        south: southWest.getLat(),
        east: northEast.getLng(),
        north: northEast.getLat(),
        crossesAntimeridian: southWest.getLng() > northEast.getLng()
      },
      source: pendingCommandId ? "programmatic" : "user"
    };
    if (pendingCommandId) payload.cameraCommandId = pendingCommandId;
    pendingCommandId = null;
    send("cameraIdle", payload);
  }

  function showToast(text) {
    var toast = document.getElementById("toast");
    toast.textContent = text;
    toast.hidden = false;
    setTimeout(function () { toast.hidden = true; }, 2500);
  }

  function renderExternalButtons() {
    var container = document.getElementById("external-maps");
    container.innerHTML = "";
    installed.forEach(function (provider) {
      var uri = externalUris.filter(function (value) { return value.indexOf(providerSchemes[provider]) === 0; })[0];
      if (!uri) return;
      var button = document.createElement("button");
      button.type = "button";
      button.textContent = "打开" + providerLabels[provider] + "地图";
      button.addEventListener("click", function () { window.location.href = uri; });
      container.appendChild(button);
    });
  }

  function initialize(requestId, payload) {
    installed = payload.installedMapCapabilities || [];
    externalUris = payload.externalMapUris || [];
    var script = document.createElement("script");
    script.src = "https://api.tianditu.gov.cn/api?v=4.0&tk=" + encodeURIComponent(payload.apiKey);
    script.onerror = function () { fail("JS_API_LOAD_FAILED", requestId); };
    script.onload = function () {
      if (!window.T) { fail("JS_API_LOAD_FAILED", requestId); return; }
      map = new T.Map("map");
      map.centerAndZoom(new T.LngLat(payload.center.longitude, payload.center.latitude), Math.round(payload.zoom));
      map.addEventListener("moveend", emitCameraIdle);
      if (payload.mode === "picker") {
        map.addEventListener("click", function (event) {
          send("mapClick", { point: point(event.lnglat), gesture: true });
        });
      }
      renderExternalButtons();
      initialized = true;
      send("ready", { jsApiVersion: "4.0", capabilities: [] }, { requestId: requestId });
    };
    document.head.appendChild(script);
  }

  function render(payload) {
    if (!map) return;
    overlays.forEach(function (overlay) { map.removeOverLay(overlay); });
    overlays = [];
    if (payload.polyline && payload.polyline.length > 1) {
      var line = new T.Polyline(payload.polyline.map(function (p) { return new T.LngLat(p.longitude, p.latitude); }), {
        color: "#1f9d6b", weight: 4, opacity: 0.9
      });
      map.addOverLay(line);
      overlays.push(line);
    }
    (payload.markers || []).forEach(function (item) {
      var marker = new T.Marker(new T.LngLat(item.point.longitude, item.point.latitude), { title: item.title });
      map.addOverLay(marker);
      overlays.push(marker);
      var text = item.subtitle ? item.title + " · " + item.subtitle : item.title;
      marker.addEventListener("click", function () { marker.openInfoWindow(new T.InfoWindow(text)); });
      if (item.selected) marker.openInfoWindow(new T.InfoWindow(text));
    });
    var command = payload.cameraCommand;
    if (command) {
      pendingCommandId = command.id;
      var target = new T.LngLat(command.target.longitude, command.target.latitude);
      if (command.zoom) {
        map.centerAndZoom(target, Math.round(command.zoom));
      } else {
        map.panTo(target);
      }
      setTimeout(function () { if (pendingCommandId === command.id) emitCameraIdle(); }, 600);
    }
  }

  bridge.onmessage = function (event) {
    var message;
    try { message = JSON.parse(event.data); } catch (error) { return; }
    if (message.type === "initialize" && !initialized) {
      hostNonce = message.nonce;
      initialize(message.requestId, message.payload);
    } else if (message.nonce !== hostNonce) {
      return;
    } else if (message.type === "render") {
      render(message.payload);
    } else if (message.type === "externalMapResult") {
      showToast(message.payload.message || (message.payload.success ? "已打开地图" : "无法打开地图"));
    }
  };

  send("hello", { client: "route-map-h5", protocolVersion: 1, generation: generation });
})();
