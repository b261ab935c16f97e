#!/usr/bin/env bash
# Runs before compiling (pom.xml, antrun): puts the AARs' classes on the class path and builds
# the resource table with Debian's aapt, each resource id pinned to its value in R.java.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
frameworkres=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aars-unpacked"
for aar in "$out"/aars/*.aar; do
  dir="$out/aars-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
done
python3 "$top/build/public_ids.py" "$top/src/main/java/com/branevia/mobile/R.java" "$top/src/main/res" "$out/generated-res"
rm -rf "$out/generated-r" && mkdir -p "$out/generated-r"
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f --auto-add-overlay -m -J "$out/generated-r" --extra-packages com.google.maps.android \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" -S "$out/generated-res" \
  -S "$out/aars-unpacked/android-maps-utils/res" "${assets[@]}" -I "$frameworkres" -F "$out/resources.ap_"
# the app's R is the one in src/main/java; only the libraries' R classes are compiled
rm -rf "$out/generated-r/com/branevia"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.branevia.mobile
PROPS
