#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto target/classes, res/ for aapt), then runs aapt to make
# R.java for the app and each library package, and the resources APK that Robolectric reads.
set -euo pipefail
target=$(realpath "$1")
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar-unpacked
mkdir -p "$out" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
resargs=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || true
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' || true; done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resargs+=(-S "$dir/res")
        packages+=("$(package_of "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resargs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
manifest_package=$(package_of "$base/src/main/AndroidManifest.xml")
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$manifest_package
PROPS
