#!/usr/bin/env bash
# Android libraries and resources for a Maven build, run by maven-antrun-plugin in generate-sources.
#  - unzips each AAR copied by maven-dependency-plugin (target/aar/{main,test}-files) and puts its classes.jar and
#    libs/*.jar contents into target/classes (main) or target/test-classes (test-only): Maven's class paths start there
#  - links the app's res/ and every unpacked AAR's res/ with Debian's aapt into $TARGET/resources.ap_
#  - writes R.java for every AAR package (main ones into generated-sources, test-only ones into generated-test-sources)
#  - writes the app's R.java, its ids pinned by res/values/public.xml to the numbers the code was built with
#  - writes com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
: "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${APP_MAIN:?}" "${TARGET:?}" "${CLASSES:?}" "${TEST_CLASSES:?}"

# --- AARs -> classes -----------------------------------------------------------------------------------------
xzip() {  # xzip ZIP DIR [PATTERN...]: extract without overwriting (unzip if present, else the JDK's jar)
  local z="$1" d="$2"; shift 2; mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -q -n "$z" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ]
  else (cd "$d" && jar xf "$z" "$@"); fi
}
# the AAR set changed (a version bump, a new library): start target/classes and target/test-classes afresh so no
# stale library class survives (they are rebuilt by the compile phases anyway)
AAR_SET=$(ls -1 "$TARGET"/aar/main-files "$TARGET"/aar/test-files 2>/dev/null | sha1sum | cut -d' ' -f1)
if [ "$(cat "$TARGET/aar/.unpacked" 2>/dev/null)" != "$AAR_SET" ]; then
  rm -rf "$CLASSES" "$TEST_CLASSES" "$TARGET/aar/main" "$TARGET/aar/test"
fi
for kind in main test; do
  out="$CLASSES"; [ "$kind" = test ] && out="$TEST_CLASSES"
  for f in "$TARGET/aar/$kind-files"/*.aar; do
    [ -f "$f" ] || continue
    d="$TARGET/aar/$kind/$(basename "$f" .aar)"
    [ -f "$d/.classes-done" ] && [ -d "$out" ] && continue
    rm -rf "$d"; xzip "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && xzip "$j" "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class'
    done
    touch "$d/.classes-done"
  done
done
echo "$AAR_SET" > "$TARGET/aar/.unpacked"

command -v "$AAPT" >/dev/null || { echo "android-res: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

MANIFEST="$APP_MAIN/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
WORK="$TARGET/android-res"
GEN="$TARGET/generated-sources/aapt"
GEN_TEST="$TARGET/generated-test-sources/aapt"
APK="$TARGET/resources.ap_"
mkdir -p "$WORK" "$GEN" "$GEN_TEST"

# --- skip when nothing changed (warm builds) --------------------------------------------------------------
STAMP="$WORK/inputs.sha"
inputs_hash() {
  { echo "$AAPT $FRAMEWORK_RES $APP_PKG"; cat "$0";
    find "$APP_MAIN/res" "$APP_MAIN/assets" "$MANIFEST" -type f 2>/dev/null | sort | xargs -r sha1sum;
    ls -1 "$TARGET/aar/main" "$TARGET/aar/test" 2>/dev/null; } | sha1sum | cut -d' ' -f1
}
H=$(inputs_hash)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$H" ] && [ -f "$APK" ] && [ -f "$TEST_CLASSES/com/android/tools/test_config.properties" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$WORK/res" "$WORK/r" "$GEN" "$GEN_TEST"; mkdir -p "$WORK/res" "$WORK/r" "$GEN" "$GEN_TEST"

# --- attributes of the framework we link against (API 29); AAR resources may use newer ones ---------------
ATTRS="$WORK/framework-attrs.txt"
if [ ! -s "$ATTRS" ]; then
  "$AAPT" dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$ATTRS"
fi

# --- collect AARs: package name, patched copy of res/ ------------------------------------------------------
declare -a RES_ARGS=() MAIN_PKGS=() TEST_PKGS=()
for kind in main test; do
  for d in "$TARGET/aar/$kind"/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] || continue
    if [ "$kind" = main ]; then MAIN_PKGS+=("$pkg"); else TEST_PKGS+=("$pkg"); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      name=$(basename "$d")
      cp -r "$d/res" "$WORK/res/$name"
      RES_ARGS+=(-S "$WORK/res/$name")
    fi
  done
done

# Newer-than-API-29 framework attributes (android:lStar, ...): aapt 10 cannot link them. Drop those uses:
#   <attr name="android:X"/> in declare-styleable, <item name="android:X"> in styles, android:X="..." in XML files.
# R.styleable.Foo_android_X fields then vanish; the R post-processing below re-adds them as aliases of Foo_X (the
# library's own compat attr, e.g. ColorStateListItem_lStar) or as -1 when there is no such attr.
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$WORK/res" 2>/dev/null \
  | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u > "$WORK/used-attrs.txt"
comm -23 "$WORK/used-attrs.txt" "$ATTRS" > "$WORK/unknown-attrs.txt"
if [ -s "$WORK/unknown-attrs.txt" ]; then
  echo "android-res: dropping framework attrs newer than $(basename "$FRAMEWORK_RES"): $(tr '\n' ' ' < "$WORK/unknown-attrs.txt")"
  alt=$(paste -sd'|' "$WORK/unknown-attrs.txt")
  grep -rlE "android:($alt)\b" "$WORK/res" | while read -r f; do
    sed -i -E \
      -e "s#<attr name=\"android:($alt)\"\s*/>##g" \
      -e "s#<item name=\"android:($alt)\">[^<]*</item>##g" \
      -e "s#\s+android:($alt)=\"[^\"]*\"##g" "$f"
  done
fi

# aapt2-only syntax in AAR values: <id name="x"/> -> <item name="x" type="id"/>
grep -rlE '<id name=' "$WORK/res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'

join() { local IFS="$1"; shift; echo "$*"; }
ALL_PKGS=$(printf '%s\n' "${MAIN_PKGS[@]}" "${TEST_PKGS[@]}" | grep -vx "$APP_PKG" | sort -u)
APP_RES=()
[ -d "$APP_MAIN/res" ] && APP_RES=(-S "$APP_MAIN/res")
ASSETS=()
[ -d "$APP_MAIN/assets" ] && ASSETS=(-A "$APP_MAIN/assets")

# The app's manifest may name framework attributes newer than the framework linked against (dataExtractionRules,
# API 31): aapt links a copy without them; Robolectric reads the manifest itself.
LINK_MANIFEST="$WORK/AndroidManifest.xml"
cp "$MANIFEST" "$LINK_MANIFEST"
for a in $(grep -oE 'android:[A-Za-z]+=' "$MANIFEST" | sed -E 's/android:(.*)=/\1/' | sort -u | comm -23 - "$ATTRS"); do
  sed -i -E "s#\s+android:$a=\"[^\"]*\"##g" "$LINK_MANIFEST"
done

# --- link --------------------------------------------------------------------------------------------------
# The first -S wins; later ones are overlays that --auto-add-overlay may add to. public.xml in the app's res
# pins the app ids (type ids included) to the numbers the code was built with.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$LINK_MANIFEST" -I "$FRAMEWORK_RES" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$(join : $ALL_PKGS)" \
  -J "$WORK/r" -F "$APK" 2> "$WORK/aapt.log" || { cat "$WORK/aapt.log" >&2; exit 1; }
grep -v '^\s*$' "$WORK/aapt.log" | head -20 || true

# --- R classes ---------------------------------------------------------------------------------------------
# re-add R.styleable fields of dropped attrs, so library code that reads them still links:
# Foo_android_X = the index of Foo_X (the library's compat attr, e.g. ColorStateListItem_lStar)
if [ -s "$WORK/unknown-attrs.txt" ]; then
  alt=$(paste -sd'|' "$WORK/unknown-attrs.txt")
  find "$WORK/r" -name R.java | xargs -r sed -i -E \
    "s/^(\s*)public static final int ([A-Za-z0-9_]+)_($alt) = ([0-9]+);/&\n\1public static final int \2_android_\3 = \4;/"
fi

# main AAR packages and the app R -> main sources; test-only AAR packages -> test sources
for p in $ALL_PKGS "$APP_PKG"; do
  f="$WORK/r/${p//.//}/R.java"; [ -f "$f" ] || continue
  dest="$GEN"
  if printf '%s\n' "${TEST_PKGS[@]}" | grep -qx "$p" && ! printf '%s\n' "${MAIN_PKGS[@]}" | grep -qx "$p"; then dest="$GEN_TEST"; fi
  mkdir -p "$dest/${p//.//}"; cp "$f" "$dest/${p//.//}/R.java"
done

# --- Robolectric: binary resources from the APK --------------------------------------------------------------
mkdir -p "$TEST_CLASSES/com/android/tools" "$WORK/assets"
ASSET_DIR="$WORK/assets"; [ -d "$APP_MAIN/assets" ] && ASSET_DIR="$APP_MAIN/assets"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_merged_assets=$ASSET_DIR
android_custom_package=$APP_PKG
EOF
echo "$H" > "$STAMP"
echo "android-res: linked $((${#RES_ARGS[@]} / 2)) AAR res dirs, R for $(echo "$ALL_PKGS" | wc -l) packages -> $APK"
