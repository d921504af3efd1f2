#!/usr/bin/env bash
# Readies this machine for the build, the tests and the start: installs what is missing (aapt and
# the framework resources it compiles against, PostgreSQL, the server's npm packages), starts
# PostgreSQL and the app's Parse backend (server/) unless they run, waits for /parse/health and
# seeds the sample packs once. A backend on the port that was started from another folder (another
# checkout, whose server/ holds its own files and events.log) is stopped, and this checkout's started.
set -euo pipefail
cd "$(dirname "$0")/server"
health=http://127.0.0.1:1337/parse/health

if ! command -v aapt >/dev/null || ! command -v pg_ctlcluster >/dev/null \
        || ! command -v fuser >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res postgresql psmisc >/dev/null
fi
[ -d node_modules/parse-server ] || npm install --no-audit --no-fund --loglevel=error

for pid in $(fuser -n tcp 1337 2>/dev/null); do
    [ "$(readlink /proc/$pid/cwd)" = "$(pwd -P)" ] || { kill $pid; while kill -0 $pid 2>/dev/null; do sleep 1; done; }
done
if ! curl -fs "$health" >/dev/null; then
    cluster=$(pg_lsclusters -h | head -n 1 | awk '{print $1" "$2}')
    pg_ctlcluster $cluster start >/dev/null 2>&1 || true
    for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
    runuser -u postgres -- psql -q -c "CREATE ROLE mogee LOGIN PASSWORD 'mogee'" 2>/dev/null || true
    runuser -u postgres -- psql -q -c "CREATE DATABASE mogee OWNER mogee" 2>/dev/null || true
    nohup node index.js > parse-server.log 2>&1 &
    for _ in $(seq 120); do curl -fs "$health" >/dev/null && break; sleep 1; done
    curl -fs "$health" >/dev/null || { cat parse-server.log; exit 1; }
fi
node seed.js
