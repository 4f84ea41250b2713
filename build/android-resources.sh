#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the support-library AARs that Maven copied,
# puts their classes on the class path, and links their res/ with the app's through Debian's aapt into
# the app's R (and each library's R, with constant ids) plus a resources APK that Robolectric reads
# through com/android/tools/test_config.properties.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() {  # unpack <aar> <classes dir>
    local dir=${1%.aar}
    if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -d "$2"; fi
}

resources=() packages=()
for aar in "$out"/aars/main/*.aar; do
    unpack "$aar" "$out/classes"
    dir=${aar%.aar}
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$out"/aars/test/*.aar; do
    unpack "$aar" "$out/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -A "$base/src/main/assets" --extra-packages "$extra" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.alnotor.musikdjterbaruofflinefreedownload
PROPS
