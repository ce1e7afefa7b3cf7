#!/usr/bin/env bash
# Puts each AAR's classes on the class path (target/classes) and makes R with aapt from the
# app's resources and every AAR's resources. Run by Maven in generate-sources.
set -eu
aars=target/aar
work=target/aar-unpacked
mkdir -p "$work" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$work/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: a jar with no class files (such as support-v4's), nothing to copy
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J target/generated-sources/r -F target/resources.ap_
# The source tree holds the app's Manifest class already (the same permission constant).
rm -f target/generated-sources/r/pro/zensatro/cardif/Manifest.java
