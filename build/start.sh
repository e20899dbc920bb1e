#!/usr/bin/env bash
# Start command (README): builds, serves the sample content (stubs/contentserver/www) on
# 127.0.0.1:18080 and runs the app under Robolectric through AppLauncher, which saves
# target/screenshots/main.png and prints the texts on screen. Extra arguments go to mvn (e.g. -o).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B "$@" test-compile
java -cp target/classes contentserver.ContentServer &
server=$!
trap 'kill $server' EXIT
mvn -q -B "$@" surefire:test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
