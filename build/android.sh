#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the aar dependencies, puts their classes on
# the class path (target/classes), and makes R.java and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/resources.ap_" "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # unzip exits 11 when a jar has no META-INF to leave out.
        unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra" 2>&1 \
    | grep -v -e 'nothing matches overlay file' -e 'iCCP' -e '^\s*$' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
root=$(pwd)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.eltavo.monospace
PROPS
