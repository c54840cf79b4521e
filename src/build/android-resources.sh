#!/bin/sh
# Called by the pom (maven-antrun-plugin, generate-sources) with the AAR paths in MAIN_AARS and
# TEST_AARS. Unpacks each AAR into target/aars/{main,test}/NAME, puts its classes into
# target/classes (target/test-classes for test AARs), and runs aapt for the R classes and the
# resource package that Robolectric loads.
set -e
A=target/aars
if [ ! -f $A/stamp ] || [ pom.xml -nt $A/stamp ]; then
  # AAR entries are dated 1980, so a changed pom wipes what was unpacked before.
  rm -rf $A target/classes target/test-classes
  for kind in main test; do
    if [ $kind = main ]; then aars=$MAIN_AARS; out=target/classes; else aars=$TEST_AARS; out=target/test-classes; fi
    mkdir -p $out
    for aar in $aars; do
      dir=$A/$kind/$(basename "$aar" .aar)
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
      done
    done
  done
  # aapt v1 reads neither <id name=".."/> nor the android:lStar attribute.
  for xml in $A/*/*/res/values*/*.xml; do
    sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' "$xml"
  done
  touch $A/stamp
fi
packages=$(for m in $A/*/*/AndroidManifest.xml; do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1
done | sort -u | paste -sd: -)
res=""
if [ -d src/main/res ]; then res="-S src/main/res"; fi
for r in $A/*/*/res; do res="$res -S $r"; done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK_RES" -M src/main/AndroidManifest.xml \
  $res --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
