#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources and generate-test-sources).
#   main: unpacks the app's AARs (copied to target/aars/main by maven-dependency-plugin) and puts their
#         classes into target/classes, then makes R for the app and for every library that reads its
#         own R, with Debian's aapt over src/main/res and the AARs' res/, and compiles it.
#   test: puts the test-only AARs' classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1
t=target
if [ "$mode" = main ]; then out=$t/classes; else out=$t/test-classes; fi
mkdir -p "$out"
for aar in "$t/aars/$mode"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ "$mode" = test ] && [ -f "$t/aars/main/$name.aar" ]; then continue; fi
  dir=$t/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
done
rm -f "$out/META-INF/MANIFEST.MF"
[ "$mode" = main ] || exit 0

res_args=(-S src/main/res)
packages=()
for aar in "$t/aars/main"/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither <id name="x"/> nor android:lStar (API 31): rewrite them in forms it reads,
    # keeping the R field names that the library uses.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's#<id name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done
gen=$t/generated-r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"
javac -nowarn -d "$out" $(find "$gen" -name R.java)
