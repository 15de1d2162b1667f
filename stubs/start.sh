#!/usr/bin/env bash
# Stands in for the Windows install and the outside world when starting Aurora on Linux: THE one
# command that lays out the resources folder, makes the certificate, trust store and hosts file,
# starts the loopback seed and the stand-in servers (and the IPTV stand-in when stubs/iptv/ has
# one), compiles, and runs the program; on exit it stops everything it started.
#   stubs/start.sh [extra JVM arguments, e.g. -Daurora.local.reference=reference.json]
# Environment: AURORA_MEMBERS = member service state file (default build/member-state.json, made
# from stubs/member-service/accounts.example.json when missing). Needs to bind 127.0.0.1:443 (root,
# or CAP_NET_BIND_SERVICE for python3). Under no $DISPLAY the program runs inside xvfb-run.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
build="$root/build"
mkdir -p "$build/logs" "$build/seed" "$build/data"
started=()
app=""
stop() {
  local pid
  # The program runs in its own session (setsid), so xvfb-run, Xvfb and java stop together.
  if [ -n "$app" ]; then kill -TERM -- "-$app" 2>/dev/null || true; wait "$app" 2>/dev/null || true; fi
  for pid in "${started[@]}"; do kill "$pid" 2>/dev/null || true; done
  for pid in "${started[@]}"; do wait "$pid" 2>/dev/null || true; done
}
trap stop EXIT
trap 'exit 130' INT TERM
as_root=(); [ "$(id -u)" -eq 0 ] || as_root=(sudo)

# The resources folder (libVLC, torrent runtime), and libVLC's plugin folder.
plugins="$(bash stubs/setup-resources.sh "$build/resources" | tee "$build/logs/resources.log" | sed -n 's/^VLC_PLUGIN_PATH=//p')"
[ -z "$plugins" ] || export VLC_PLUGIN_PATH="$plugins"

# Certificate, trust store and hosts file.
bash stubs/tls.sh "$build/tls" > /dev/null

# The loopback seed: a tracker on 127.0.0.1 and a three-minute clip; its JSON line goes to the servers.
rm -f "$build/seed/seed.json"
node stubs/seed.cjs --make-video "$build/seed/clip-3min.mp4" > "$build/seed/seed.json" 2> "$build/logs/seed.log" &
started+=($!)
for _ in $(seq 600); do
  [ -s "$build/seed/seed.json" ] && break
  kill -0 "${started[-1]}" 2>/dev/null || { cat "$build/logs/seed.log" >&2; echo "the seed did not start" >&2; exit 1; }
  sleep 0.2
done
[ -s "$build/seed/seed.json" ] || { echo "the seed did not answer" >&2; exit 1; }
# The torrent runtime announces to the seed's tracker when a source names no loopback tracker.
seed_tracker="$(node -p 'JSON.parse(require("fs").readFileSync(process.argv[1], "utf8")).tracker' "$build/seed/seed.json")"

# The stand-in servers on 127.0.0.1:443.
members="${AURORA_MEMBERS:-$build/member-state.json}"
[ -e "$members" ] || cp stubs/member-service/accounts.example.json "$members"
python3 stubs/serve.py --cert "$build/tls/leaf.pem" --key "$build/tls/leaf.key" --members "$members" \
  --seed "$build/seed/seed.json" --work "$build/stand-ins" > "$build/logs/serve.out" 2> "$build/logs/serve.log" &
started+=($!)
for _ in $(seq 100); do
  grep -q '^stand-ins on' "$build/logs/serve.out" 2>/dev/null && break
  kill -0 "${started[-1]}" 2>/dev/null || { cat "$build/logs/serve.log" >&2; echo "the stand-in servers did not start" >&2; exit 1; }
  sleep 0.1
done

# The IPTV stand-in, when one is there.
for script in stubs/iptv/*.py stubs/iptv/*.cjs stubs/iptv/*.js; do
  [ -f "$script" ] || continue
  case "$script" in *.py) runner=python3 ;; *) runner=node ;; esac
  AURORA_BUILD="$build" "$runner" "$script" > "$build/logs/iptv-$(basename "$script").log" 2>&1 &
  started+=($!)
done

# Compile, and the dependencies' classpath.
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$build/classpath.txt"
if [ ! -f target/classes/org/example/aurora/desktop/MainKt.class ]; then
  echo "target/classes has no org.example.aurora.desktop.MainKt" >&2
  exit 1
fi

command=(java -cp "$root/target/classes:$(cat "$build/classpath.txt")"
  -Dcompose.application.resources.dir="$build/resources"
  -Dlibtorrent4j.jni.path="$build/resources/libtorrent4j.dll"
  -Djdk.net.hosts.file="$build/tls/hosts"
  -Djavax.net.ssl.trustStore="$build/tls/truststore.p12"
  -Djavax.net.ssl.trustStorePassword=aurora-stand-in
  -Djavax.net.ssl.trustStoreType=PKCS12
  "$@" org.example.aurora.desktop.MainKt)
if [ -z "${DISPLAY:-}" ]; then
  if ! command -v xvfb-run > /dev/null; then
    "${as_root[@]}" apt-get update -qq
    DEBIAN_FRONTEND=noninteractive "${as_root[@]}" apt-get install -y -qq --no-install-recommends xvfb xauth > /dev/null
  fi
  command=(xvfb-run -a "${command[@]}")
fi
# libVLC fetches subtitle URLs itself, through the system's hosts file and CA bundle: in the program's
# own mount namespace both also name the stand-in hosts and CA (as build/tls/hosts and the trust store do).
cat /etc/hosts "$build/tls/hosts" > "$build/tls/system-hosts"
cat /etc/ssl/certs/ca-certificates.crt "$build/tls/ca.pem" > "$build/tls/system-ca.crt"
command=(unshare -m sh -c 'mount --bind "$1" /etc/hosts && mount --bind "$2" /etc/ssl/certs/ca-certificates.crt && shift 2 && exec "$@"'
  sh "$build/tls/system-hosts" "$build/tls/system-ca.crt" "${command[@]}")
echo "starting Aurora (stand-in logs in $build/logs)"
AURORA_SEED_TRACKER="$seed_tracker" LOCALAPPDATA="$build/data" setsid "${command[@]}" &
app=$!
status=0
wait "$app" || status=$?
app=""
exit "$status"
