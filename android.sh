#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs, puts their classes where javac and surefire
# see them, links all resources with Debian's aapt into one package with Capacitor's assets and the
# app's, and writes an R class for Capacitor and each AAR. The app's own R is src/main/java's R.java.
set -euo pipefail
target=$1
capacitor=$2
root=$(cd "$(dirname "$0")" && pwd)

for file in "$target"/aar/*/*.aar; do
    rm -rf "${file%.aar}"
    unzip -qo "$file" -d "${file%.aar}"
done

res=(-S "$root/src/main/res" -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aar/main/*.aar; do
    aar=${aar%.aar}
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$aar/res" ]; then
        # aapt 1 rejects <id name="..."/>
        find "$aar/res" -path '*/values*/*.xml' -exec \
            sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$aar/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar/test/*.aar; do
    aar=${aar%.aar}
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
    fi
done

mkdir -p "$target/merged-assets"
cp -r "$capacitor/assets/." "$target/merged-assets/"
if [ -d "$root/src/main/assets" ]; then
    cp -r "$root/src/main/assets/." "$target/merged-assets/"
fi

mkdir -p "$target/r-flat"
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$target/merged-assets" \
    -F "$target/resources.ap_" -J "$target/r-flat"

for pkg in "${packages[@]}"; do
    dir="$target/generated-sources/r/${pkg//.//}"
    mkdir -p "$dir"
    sed "s/^package .*;/package $pkg;/" "$target/r-flat/R.java" > "$dir/R.java"
done
