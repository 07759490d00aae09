#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars/<scope> into a class folder (Maven
# puts no AAR on a class path). For main it also runs Debian's aapt over the app's resources and
# the car library's, making nl.valvato.common.R, androidx.car.app.R and the resource apk that
# Robolectric loads.
set -euo pipefail
scope=$1
classes=$2
work=target/aars/unpacked
mkdir -p "$classes" "$work"
for aar in target/aars/"$scope"/*.aar; do
  # Test scope: only the AARs that main does not already hold.
  [ "$scope" = test ] && [ -f target/aars/main/"$(basename "$aar")" ] && continue
  dir=$work/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$classes"
  done
done
# kotlinc needs META-INF/*.kotlin_module; the manifest and signatures would only get in the way.
rm -rf "$classes"/META-INF/MANIFEST.MF "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA \
  "$classes"/module-info.class "$classes"/META-INF/versions
if [ "$scope" = main ]; then
  mkdir -p target/generated-sources/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$work"/app-1.7.0/res -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --custom-package nl.valvato.common --extra-packages androidx.car.app \
    -F target/resources.ap_
fi
