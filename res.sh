#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AndroidX AARs that Maven copied to target/aars into
# target/classes, links src/main/res with their resources by Debian's aapt into target/resources.ap_,
# and tells Robolectric where that is. The app's own R.java stays the hand-written one.
set -eu
t=target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/classes $t/gen $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads no aapt2-style <id name="…"/> in values.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw -S src/main/res "${res[@]}" \
  -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
rm -rf $t/gen/in
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
