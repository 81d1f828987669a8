#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aar by maven-dependency-plugin) onto the
# class path, and has Debian's aapt make R and target/resources.ap_ from the app's and their
# resources. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
res=()
for scope in compile test; do
    [ "$scope" = test ] && classes=target/test-classes || classes=target/classes
    mkdir -p "$classes"
    for aar in target/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = compile ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview \
    -J target/generated-sources/r -F target/resources.ap_
