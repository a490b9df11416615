#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every
# AAR (transitively resolved) to target/aar/{main,test}/<groupId>.<artifactId>.aar
#  - puts each AAR's classes.jar (+ libs/*.jar) onto the class path by unpacking it into
#    target/classes (main scope) or target/test-classes (test scope)
#  - runs Debian's aapt over the app's res + all AAR res -> R.java (app, de.selnodor.shared and every
#    library package) and target/resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources)
#  - makes the site stand-in's TLS key, the trust store and the hosts file (target/tls)
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
T="${1:-$BASE/target}"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ] || ! command -v unzip >/dev/null 2>&1; then
  echo "[android] apt-get install aapt android-framework-res unzip"
  export DEBIAN_FRONTEND=noninteractive
  { apt-get install -y -q aapt android-framework-res unzip \
    || { apt-get update -q && apt-get install -y -q aapt android-framework-res unzip; }; } \
    >"$T/apt.log" 2>&1 || { cat "$T/apt.log"; exit 1; }
fi

# --- 1. unpack AARs; their classes onto the class path ---
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  mkdir -p "$dest"
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
  done
done

# --- 2. resources ---
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=(de.selnodor.shared)
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/tmp"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# --- 3. Robolectric build-system API (binary resources mode) ---
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=de.selnodor.fileupload
PROPS

# --- 4. the site stand-in's key (the code's host names), a trust store and a hosts file ---
TLS="$T/tls"
if [ ! -f "$TLS/trust.p12" ]; then
  mkdir -p "$TLS"; rm -f "$TLS"/*
  KT="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/keytool"
  "$KT" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$TLS/server.p12" -storepass changeit -keypass changeit -dname CN=www.file-upload.net \
    -ext SAN=dns:www.file-upload.net,dns:up.file-upload.net,dns:apps.example >/dev/null 2>&1
  "$KT" -exportcert -rfc -alias standin -keystore "$TLS/server.p12" -storepass changeit -file "$TLS/standin.pem" >/dev/null 2>&1
  "$KT" -importcert -noprompt -alias standin -storetype PKCS12 -keystore "$TLS/trust.p12" -storepass changeit \
    -file "$TLS/standin.pem" >/dev/null 2>&1
  printf '127.0.0.1 localhost\n127.0.0.1 www.file-upload.net up.file-upload.net apps.example\n' > "$TLS/hosts"
fi
echo "[android] R packages: $EXTRA"
