#!/usr/bin/env bash
# Starts the app in its host here: the stand-in server, then SplashActivity launched under Robolectric
# (src/test/java/com/zw/xiyou/StartApp.java), which prints what the first screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
started=$(bash stubs/server/standin.sh start)
echo "$started"
case $started in *"already running"*) ;; *) trap 'bash stubs/server/standin.sh stop' EXIT ;; esac
mvn -q -B surefire:test -Dtest=StartApp -DtrimStackTrace=false
