#!/bin/sh
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR to target/aars.
# 1) unpack each AAR; its classes.jar (and libs/*.jar) go into target/classes, so javac and
#    surefire see them; 2) aapt compiles app + AAR resources into target/resources.ap_ and writes
#    R.java for the app and for every AAR package that has an R (R.txt not empty) into target/r;
# 3) tell Robolectric where the resources are (test_config.properties on the test class path).
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/r"
mkdir -p "$T/classes" "$T/r" "$T/test-classes/com/android/tools"
S= P=
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/r" -F "$T/resources.ap_" --extra-packages "${P#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
EOT
