#!/usr/bin/env bash
# Starts the app: builds if needed, runs the backend stand-in as its own process on this machine,
# then launches the app under Robolectric and prints the first screen's texts (screenshot in target/).
# Usage: bash build-tools/start.sh [email password]   (logs that user in beforehand)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${PORT:-8089}"
MVN=(mvn -B -ntp -q)
if [ ! -f target/test-classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/test-classpath.txt -print -quit)" ]; then
  "${MVN[@]}" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
fi
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stubs.backend.BackendStandIn "$PORT" > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
for _ in $(seq 1 100); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.1; done
"${MVN[@]}" surefire:test -Dtest=AppLauncher -DfailIfNoSpecifiedTests=false -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dtaltaza.baseUrl=http://127.0.0.1:$PORT/" "-Dstart.user=${1:-}" "-Dstart.password=${2:-}"
