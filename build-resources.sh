#!/bin/bash
# Unpacks each AAR, puts its classes into target/classes and links the app's resources with the
# AARs' resources through aapt, which writes R for the app and for each library package.
set -e
aars="$(realpath "$1")"; target="$(realpath -m "$2")"; base="$(realpath "$(dirname "$0")")"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(); pkgs=()
for a in "$aars"/*.aar; do
  d="${a%.aar}"
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && unzip -qo "$a")
  # unzip answers 11 for a jar that holds nothing but META-INF.
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { (cd "$target/classes" && unzip -qo "$j" -x 'META-INF/*') || [ $? -eq 11 ]; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
