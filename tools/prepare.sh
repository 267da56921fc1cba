#!/bin/bash
# Build step (generate-sources): unzips the AARs that Maven copied to <build>/aar, puts their classes on the
# compile path (<build>/classes), runs Debian's aapt over the app's and the AARs' resources to make R and
# resources.ap_.
# Usage: prepare.sh BUILD_DIR
set -e
cd "$(dirname "$0")/.."
B="$1"
mkdir -p "$B/classes" "$B/aar-x" "$B/generated-sources/r"
RES_ARGS=(); PKGS=()
for aar in "$B"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$B/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$B/classes"
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$B/classes"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" \
  ${EXTRA:+--extra-packages "$EXTRA"} -F "$B/resources.ap_"
