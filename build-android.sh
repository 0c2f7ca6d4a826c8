#!/usr/bin/env bash
# Run by the build (exec-maven-plugin) after maven-dependency-plugin copied the aar files:
# puts each aar's classes.jar on the class path, makes R for the app and for every aar package
# with Debian's aapt, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
target=$(cd "$1" && pwd)
top=$(cd "$(dirname "$0")" && pwd)
aars="$target/aar"
work="$target/aar-unpacked"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/generated-sources/r"

res_args=(-S "$top/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  unzip -q -o "$aar" -d "$work/$name"
  [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$target/classes"
  [ -d "$work/$name/res" ] && res_args+=(-S "$work/$name/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
PROPS
