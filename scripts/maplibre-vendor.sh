#!/bin/bash
# maplibre-vendor.sh BASEDIR BUILDDIR
# Installs MapLibre GL JS from the npm package maplibre-gl (version and files named in
# src/main/assets/maplibre/vendor-manifest.json) into BUILDDIR/maplibre-vendor/, once per version;
# aapt-r.sh packs them into the app's assets as maplibre/vendor/*. They are not kept in the repository.
set -euo pipefail
base=$1; build=$2
manifest=$base/src/main/assets/maplibre/vendor-manifest.json
[ -f "$manifest" ] || exit 0
version=$(sed -n 's/^ *"version": *"\([^"]*\)".*/\1/p' "$manifest" | head -1)
out=$build/maplibre-vendor
if [ -f "$out/.version" ] && [ "$(cat "$out/.version")" = "$version" ]; then exit 0; fi
command -v npm >/dev/null || { echo "maplibre-vendor.sh: npm is needed to install maplibre-gl@$version" >&2; exit 1; }
work=$build/maplibre-npm
rm -rf "$work" "$out"; mkdir -p "$work" "$out/vendor"
(cd "$work" && npm pack --silent "maplibre-gl@$version" >/dev/null && tar xzf "maplibre-gl-$version.tgz")
# "vendor/<name>": "<path in the package>" pairs of the manifest's files
sed -n 's/^ *"\(vendor\/[^"]*\)": *"\([^"]*\)".*/\1 \2/p' "$manifest" | while read -r target source; do
  cp "$work/package/$source" "$out/$target"
done
echo "$version" > "$out/.version"
rm -rf "$work"
