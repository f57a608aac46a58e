#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin has copied the AARs to
# target/aar/<scope>/: puts each AAR's classes on Maven's class paths, then compiles
# src/main/res and the AARs' res/ into target/resources.ap_ (loaded by Robolectric) and the
# R classes of the app and of each library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

res=(-S src/main/res)   # first -S wins: the app's resources override the libraries'
pkgs=()
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ $scope = compile ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r \
  -F $T/resources.ap_
