#!/usr/bin/env bash
# Links the app's resources with every AAR's into target/resources.ap_ with Debian's aapt, writes
# the library packages' R classes, and unpacks the AARs' classes onto the class path: the app's
# AARs into target/classes, the tests' (androidx.test) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res=()
packages=()
for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name="x"/> in a library's values files.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# The committed R classes are compiled as they are.
rm -f "$gen/com/apps/allgate/R.java" "$gen/androidx/fragment/R.java"
