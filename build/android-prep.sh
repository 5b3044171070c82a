#!/usr/bin/env bash
# Runs inside the Maven lifecycle (exec-maven-plugin, generate-sources phase).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#  2. merges their classes.jar (+ libs/*.jar) into target/aar-classes (main) and target/aar-test-classes (test only)
#  3. runs Debian's aapt over the app's res/ plus every library res/, writing R.java for the app package
#     and for every library package that has an R.txt, and the binary resource package target/resources.ap_
#     that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?build directory}
FRAMEWORK_RES=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
GEN="$TARGET/generated-sources/aapt"
APK="$TARGET/resources.ap_"
STAMP="$TARGET/aapt.stamp"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# The backend stand-in's TLS key (made here, never committed); the JVM that runs the app trusts it.
[ -f "$TARGET/backend.p12" ] || { mkdir -p "$TARGET" && keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.voip-provider.example" -ext SAN=dns:api.voip-provider.example -storetype PKCS12 \
  -keystore "$TARGET/backend.p12" -storepass changeit -keypass changeit >/dev/null 2>&1; }

# Up to date? (nothing in the inputs is newer than the stamp)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -z "$(find "$MANIFEST" "$APP_RES" "$TARGET/aar-files" "$0" \
        $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS" ) -newer "$STAMP" -print -quit)" ]; then
  exit 0   # up to date
fi

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$TARGET/aar" "$TARGET/aar-classes" "$TARGET/aar-test-classes" "$GEN"
mkdir -p "$TARGET/aar-classes" "$TARGET/aar-test-classes" "$GEN"

RES_ARGS=(-S "$APP_RES")
PKGS=()
for set in main test; do
  dir="$TARGET/aar-files/$set"
  [ -d "$dir" ] || continue
  classes="$TARGET/aar-classes"; [ "$set" = test ] && classes="$TARGET/aar-test-classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$TARGET/aar/$set/$name"
    extract "$aar" "$out"
    [ -f "$out/classes.jar" ] && extract "$out/classes.jar" "$classes"
    for lib in "$out"/libs/*.jar; do [ -e "$lib" ] && extract "$lib" "$classes"; done
    [ "$set" = main ] || continue
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then RES_ARGS+=(-S "$out/res"); fi
    if [ -s "$out/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  done
done
rm -rf "$TARGET/aar-classes/META-INF" "$TARGET/aar-test-classes/META-INF"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSET_ARGS=(); [ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")

CMD=("$AAPT" package -f -m --auto-add-overlay --no-version-vectors
  -M "$MANIFEST"
  "${RES_ARGS[@]}"
  "${ASSET_ARGS[@]}"
  -I "$FRAMEWORK_RES"
  -J "$GEN"
  --extra-packages "$EXTRA"
  --output-text-symbols "$TARGET"
  -F "$APK")
printf '%q ' "${CMD[@]}" > "$TARGET/aapt-command.txt"; echo >> "$TARGET/aapt-command.txt"
"${CMD[@]}"
# the hand-written com.calravo.mobile.activity.Manifest stays: drop the one aapt writes for <permission>
rm -f "$GEN/com/calravo/mobile/activity/Manifest.java"
echo "android-prep: $(( ${#RES_ARGS[@]} / 2 )) res dirs, R.java for the app + $(printf "%s\n" "${PKGS[@]}" | sort -u | wc -l) library packages -> $APK (command in target/aapt-command.txt)"
touch "$STAMP"
