#!/usr/bin/env bash
# Starts the stand-ins this project's tests talk to, runs the command it is given, then stops them:
#   - the door-access backend stand-in (stubs/backend, HTTPS on 443 as api.doorkey.example)
#   - the MQTT broker (Debian's mosquitto on 127.0.0.1:1883)
#   - the signaling server stand-in (stubs/signaling, socketcluster-server on 127.0.0.1:8000)
# Missing Debian and npm packages are installed first; a service already listening is reused.
# Usage: bash stubs/run.sh mvn -B test
set -u
cd "$(dirname "$0")/.."
run=/tmp/doorkey-stubs  # certificates and logs, shared by every checkout on this machine
mkdir -p "$run"

missing=""
for p in aapt android-framework-res mosquitto mosquitto-clients gcc; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
command -v node >/dev/null && command -v npm >/dev/null || missing="$missing nodejs npm"
if [ -n "$missing" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing || exit 1
fi
if [ -f stubs/signaling/package.json ] && [ ! -d stubs/signaling/node_modules ]; then
    (cd stubs/signaling && npm install --no-audit --no-fund --silent) || exit 1
fi

grep -q "api.doorkey.example" /etc/hosts || echo "127.0.0.1 api.doorkey.example" >> /etc/hosts

if [ ! -f "$run/truststore.p12" ]; then
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=api.doorkey.example" -ext "SAN=dns:api.doorkey.example" \
        -storetype PKCS12 -keystore "$run/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1 &&
    keytool -exportcert -alias backend -keystore "$run/server.p12" -storepass changeit -file "$run/server.cer" >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias backend -file "$run/server.cer" \
        -storetype PKCS12 -keystore "$run/truststore.p12" -storepass changeit >/dev/null 2>&1 || exit 1
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pids=""
start() { # port, command...
    local port=$1; shift
    listening "$port" && return 0
    "$@" > "$run/$port.log" 2>&1 &
    pids="$pids $!"
    for _ in $(seq 1 100); do listening "$port" && return 0; sleep 0.1; done
    echo "stand-in on port $port did not start:"; cat "$run/$port.log"; return 1
}
stop() { [ -n "$pids" ] && kill $pids 2>/dev/null; wait 2>/dev/null; }
trap stop EXIT

if [ -f stubs/backend/server.js ]; then start 443 node stubs/backend/server.js || exit 1; fi
start 1883 mosquitto -p 1883 || exit 1
if [ -f stubs/signaling/server.js ]; then start 8000 node stubs/signaling/server.js || exit 1; fi

"$@"
