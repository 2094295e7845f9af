#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, links the app's res/ with theirs through Debian's aapt
# into target/resources.ap_, and writes the library R classes and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; U=$T/aar-unpacked; G=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$G"; mkdir -p "$U" "$G" "$T/classes" "$T/test-classes/com/android/tools"
for f in "$T"/aar/*.aar; do
  d=$U/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
done
# aapt v1 reads neither the short <id name="x"/> form nor framework attributes newer than its framework.
find "$U" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
aapt dump resources "$FW" | grep -oE 'android:attr/[A-Za-z_]+' | sed 's#android:attr/##' | sort -u > "$T/fw-attrs"
grep -rhoE 'android:[A-Za-z_]+' "$U"/*/res 2>/dev/null | sed 's/android://' | sort -u | comm -23 - "$T/fw-attrs" | while read -r x; do
  grep -rlE "android:$x\b" "$U"/*/res | xargs -r sed -i -E "s#<attr name=\"android:$x\"\s*/>##g; s#android:$x=\"[^\"]*\"##g; s#<item name=\"android:$x\">[^<]*</item>##g"
done
args=(); pkgs=()
for d in "$U"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$G" --extra-packages "$extra"
rm -f "$G/com/jalvalor/dazi_app/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalvalor.dazi_app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
