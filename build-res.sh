#!/usr/bin/env bash
# Unpacks the AARs that target/aar holds (classes into the class folders, res for aapt) and makes
# R and target/resources.ap_ with Debian's aapt. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
    n=$(basename "$a" .aar)
    d="$t/aar-x/$n"
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    out="$t/classes"
    case "$n" in androidx.test.*) out="$t/test-classes" ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$t/resources.ap_"
