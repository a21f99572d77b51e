#!/usr/bin/env bash
# Build step (run by exec-maven-plugin in generate-sources): puts the classes of every AAR that
# maven-dependency-plugin copied to target/aars into target/classes, and runs Debian's aapt over
# src/main/res and each AAR's res to make R.java (target/generated-sources/r) and
# target/resources.ap_, which Robolectric loads (test_config.properties).
# $1: the R packages the sources use without holding, colon separated.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aars/x
res=(-S src/main/res)
pkgs="$1"
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$pkgs" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
