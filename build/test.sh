#!/usr/bin/env bash
# Builds, starts the stand-in server (stubs/server), runs every test under Robolectric, stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
# the stand-in clock starts on a Friday at 20:01 in Shanghai, inside the minors' play window
export STANDIN_CLOCK=${STANDIN_CLOCK:-2026-12-18T12:01:00Z}
started=$(bash stubs/server/standin.sh start)
echo "$started"
case $started in *"already running"*) ;; *) trap 'bash stubs/server/standin.sh stop' EXIT ;; esac
mvn -B test "$@"
