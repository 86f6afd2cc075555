#!/bin/sh
# Unpacks the AndroidX aars that Maven copied to target/aar: their classes go to target/classes,
# their resources and R classes come from Debian's aapt, and Robolectric is told where both are.
set -e
cd "$(dirname "$0")/target"
rm -rf x gen && mkdir -p x gen classes test-classes/com/android/tools
S= P=
for a in aar/*.aar; do
  d=x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || S="$S -S $d/res"
  [ ! -s "$d/R.txt" ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# Debian's aapt 1 lacks aapt2's <id> shorthand, and API 29's framework lacks android:lStar.
sed -i 's/<id /<item type="id" /; s/"android:lStar"/"android_lStar" format="float"/' x/*/res/values/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S --extra-packages "${P#:}" -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$(cd ../src/main && pwd)/AndroidManifest.xml" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
