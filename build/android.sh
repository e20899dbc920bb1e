#!/usr/bin/env bash
# What the Android build tools would do, for Maven: puts the unpacked AARs' classes into the
# output folder, makes R for the app and for each library with resources (Debian's aapt), the resource package,
# and the config through which Robolectric finds the manifest and that package.
# Usage: android.sh <work folder> <classes folder>, after Maven has copied the AARs into
# <work folder>/aar-files.
set -euo pipefail
out=$1
classes=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars

rm -rf "$out/gen" "$aars"
mkdir -p "$aars"
for aar in "$out"/aar-files/*.aar; do
  unzip -qo "$aar" -d "$aars/$(basename "$aar" .aar)"
done
mkdir -p "$classes" "$out/gen" "$out/test-config/com/android/tools"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
done

res=(-S "$root/src/main/res")
packages=de.seltatec.android.view
for dir in "$aars"/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
[ -d "$out/assets" ] && assets+=(-A "$out/assets")   # what build/epubjs.sh copied from npm

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/gen" -F "$out/resources.ap_"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=de.ihklimburg.magazin
PROPS
