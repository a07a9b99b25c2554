#!/usr/bin/env bash
# Unpacks the support AARs (classes into the class path, res for aapt), runs Debian's aapt to make
# R.java for the app and each AAR, and the resource apk plus the config Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
rm -rf "$target/aar-x" "$target/gen"
mkdir -p "$target/aar-x" "$target/gen" "$target/classes/com/android/tools" "$target/test-classes"
res_args=()
packages=()
unpack() { # dir-of-aars classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aars" "$target/classes"
[ -d "$target/test-aars" ] && unpack "$target/test-aars" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/gen" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev710560.app784255
PROPS
