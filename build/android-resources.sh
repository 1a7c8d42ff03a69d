#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res for aapt) and compiles
# src/main/res with Debian's aapt into the resource apk that Robolectric reads.
set -euo pipefail
target=$1 framework=$2
res_args=() packages=()
for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" -J "$gen" \
  --extra-packages "$extra" -F "$target/resources.ap_"
# The app keeps its own R.java (src/main/java); public.xml holds its ids to the same values.
rm -f "$gen/com/jalvovia/app/R.java"
