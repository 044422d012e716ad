#!/usr/bin/env bash
# Starts the app on Robolectric, the host standing in for a device: the launcher
# (stubs/launcher/TriptzStart) starts the backend and keystore stand-ins, launches MainActivity
# and performs the steps in the file, printing the screen after each.
# Usage: ./start.sh [--map tianditu|openfreemap] <steps file> [deep link url]
# Runs Maven offline: run `mvn -B test` once first so the local repository holds everything.
set -euo pipefail

map=tianditu
if [ $# -ge 2 ] && [ "$1" = "--map" ]; then
  map="$2"
  shift 2
fi
if [ $# -lt 1 ] || [ $# -gt 2 ] || [ ! -f "$1" ]; then
  echo "usage: $0 [--map tianditu|openfreemap] <steps file> [deep link url]" >&2
  exit 2
fi
steps="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
args=(-Dtest=TriptzStart -Dsurefire.failIfNoSpecifiedTests=false "-Dtriptz.steps=$steps" "-Dtriptz.map=$map")
if [ $# -eq 2 ]; then
  args+=("-Dtriptz.deepLink=$2")
fi

cd "$(dirname "$0")"
exec mvn -B -q -o test "${args[@]}"
