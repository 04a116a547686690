#!/usr/bin/env bash
# Runs MJX the way a user does: the stand-in gateway/origin (stubs/, serving stubs/www) and the MIDlet in
# MicroEmulator with mjx.jad.
#   ./run.sh [--headless] [--persist]
#   --headless  org.microemu.app.Headless (no window) instead of org.microemu.app.Main
#   --persist   keep RecordStores on disk between runs (default: --rms memory)
#   PORT / SPORT (env): the stand-in's HTTP and HTTPS ports, default 8080 / 8443
set -euo pipefail
cd "$(dirname "$0")"

PORT=${PORT:-8080}
SPORT=${SPORT:-8443}
MAIN=org.microemu.app.Main
JAVA_OPTS=()
RMS=(--rms memory)
for arg in "$@"; do
  case "$arg" in
    --headless) MAIN=org.microemu.app.Headless; JAVA_OPTS+=(-Djava.awt.headless=true) ;;
    --persist) RMS=(--rms file) ;; # Headless itself puts --rms memory first
    -h|--help) sed -n '2,7p' "$0"; exit 0 ;;
    *) echo "run.sh: unknown option $arg" >&2; exit 2 ;;
  esac
done

# Build when nothing is built yet or a source is newer than the last build.
STAMP=target/.run-built
if [ ! -f "$STAMP" ] || [ -n "$(find src stubs/java pom.xml -newer "$STAMP" -type f -print -quit)" ]; then
  mvn -q -B -DskipTests test-compile
  touch "$STAMP"
fi
if [ ! -f target/cp.txt ] || [ pom.xml -nt target/cp.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
CP="target/classes:target/test-classes:$(cat target/cp.txt)"

KEYSTORE=target/standin.jks
rm -f "$KEYSTORE"
java -cp target/test-classes stubs.StandIn stubs/www "$PORT" "$SPORT" "$KEYSTORE" &
STANDIN=$!
JAD=mjx.jad
EMULATOR=
cleanup() {
  if [ -n "$EMULATOR" ]; then kill "$EMULATOR" 2>/dev/null || true; fi
  kill "$STANDIN" 2>/dev/null || true
  if [ "$JAD" != mjx.jad ]; then rm -f "$JAD"; fi
}
trap cleanup EXIT
trap 'exit 130' INT TERM

# Wait until the stand-in listens (it writes the keystore before it binds its ports).
for _ in $(seq 1 100); do
  if ! kill -0 "$STANDIN" 2>/dev/null; then echo "run.sh: the stand-in did not start" >&2; exit 1; fi
  if [ -f "$KEYSTORE" ] && (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then break; fi
  sleep 0.2
done
sleep 0.3
kill -0 "$STANDIN" 2>/dev/null || { echo "run.sh: the stand-in stopped" >&2; exit 1; }

# The JAD names ports 8080/8443; other ports get a temporary copy.
if [ "$PORT" != 8080 ] || [ "$SPORT" != 8443 ]; then
  JAD=$(mktemp --suffix=.jad)
  sed -e "s#127.0.0.1:8080/#127.0.0.1:$PORT/#g" -e "s#127.0.0.1:8443/#127.0.0.1:$SPORT/#g" mjx.jad > "$JAD"
fi

java ${JAVA_OPTS[@]+"${JAVA_OPTS[@]}"} \
  -Djavax.net.ssl.trustStore="$KEYSTORE" -Djavax.net.ssl.trustStorePassword=standin \
  -Djavax.net.ssl.trustStoreType=JKS \
  -cp "$CP" "$MAIN" ${RMS[@]+"${RMS[@]}"} --appclassloader system --propertiesjad "$JAD" \
  com.elravan.mjx.core.MJXMIDlet &
EMULATOR=$!
wait "$EMULATOR"
