#!/bin/bash
# Puts the classes of each AAR on the class path (main AARs into target/classes, test-only ones into
# target/test-classes), then has Debian's aapt make R for the app and for the androidx packages, and
# the resource package that Robolectric loads through test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aar-res $T/generated-sources/r
mkdir -p $T/aar $T/aar-res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
main=$(tr ':' '\n' < $T/aars-main.txt)
res_args=() packages=()
for aar in $(tr ':' '\n' < $T/aars-all.txt); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  if grep -qxF "$aar" <<< "$main"; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # The framework of Debian's aapt is older than these libraries: drop the resource folders for
    # newer platforms and the values that name attributes it doesn't have.
    mkdir -p $T/aar-res/$name
    for sub in "$dir"/res/*; do
      v=$(sed -n 's/.*-v\([0-9]*\)$/\1/p' <<< "$(basename "$sub")")
      if [ -n "$v" ] && [ "$v" -gt 29 ]; then continue; fi
      cp -r "$sub" $T/aar-res/$name/
    done
    grep -rlE 'android:(lStar|fontVariationSettings|ttcIndex)' $T/aar-res/$name 2>/dev/null \
      | xargs -r sed -i -E '/android:(lStar|fontVariationSettings|ttcIndex)/d' || true
    # Debian's aapt reads an id only as <item type="id" .../>.
    grep -rl '<id name=' $T/aar-res/$name 2>/dev/null \
      | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S $T/aar-res/$name)
    packages+=("$pkg")
  elif [ -n "$pkg" ]; then
    packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.prirerio.explorer | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.prirerio.explorer
PROPS
mkdir -p $T/assets
