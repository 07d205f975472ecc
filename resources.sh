#!/usr/bin/env bash
# Unpacks the AARs onto the class path, copies Capacitor's Java sources and makes R and the
# resources apk with Debian's aapt.
set -euo pipefail
target=target gen=target/generated-sources/app cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-res" "$gen" && mkdir -p "$target/aar-res" "$target/classes" "$gen"
res=(-S "$cap/res") packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$target/aar-res/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r "$cap/java/." "$gen"
aapt p -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets -A "$cap/assets" -J "$gen" --extra-packages "$packages" -F "$target/resources.apk"
