#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, resources for
# aapt), then compiles the app's, the SDK stand-in's and the libraries' resources with Debian's
# aapt into target/resources.ap_ and R.java into target/generated-sources/r. Test-only AARs give
# their classes to target/test-classes.
# Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
out=target
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"

res_args=(-S src/main/res -S stubs/res)
# The app's assets and the AARs' (the icon fonts) are merged into target/assets.
rm -rf "$out/assets" && mkdir -p "$out/assets" && cp -r src/main/assets/. "$out/assets/"
packages=com.elderen.android.sdk
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/assets/"
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$package" ] && packages="$packages:$package"
done

# AARs that only the tests use (Robolectric's androidx.test): classes into target/test-classes.
for aar in "$out"/test-aars/*.aar; do
    if [ ! -f "$out/aars/$(basename "$aar")" ]; then
        unzip -q -o -p "$aar" classes.jar > "$out/test-aar.jar"
        unzip -q -o "$out/test-aar.jar" -d "$out/test-classes"
        rm "$out/test-aar.jar"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${res_args[@]}" \
    -A "$out/assets" \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"
