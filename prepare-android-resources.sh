#!/bin/sh
# Gets Capacitor (npm) and its AARs (Maven), unpacks their classes, and packages all resources with
# Debian's aapt into target/app.apk, with the libraries' R classes.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install --no-package-lock
CAP=node_modules/@capacitor/android/capacitor/src/main
S="-S src/main/res -S $CAP/res"
P=com.getcapacitor.android
mkdir -p target/classes target/r
for a in appcompat:appcompat:1.7.0 appcompat:appcompat-resources:1.7.0 core:core:1.15.0 \
  activity:activity:1.9.2 fragment:fragment:1.8.4 coordinatorlayout:coordinatorlayout:1.2.0 \
  drawerlayout:drawerlayout:1.0.0 vectordrawable:vectordrawable:1.1.0 webkit:webkit:1.12.1 \
  savedstate:savedstate:1.2.1 lifecycle:lifecycle-runtime:2.6.2 lifecycle:lifecycle-viewmodel:2.6.1 \
  lifecycle:lifecycle-viewmodel-savedstate:2.6.1 arch.core:core-runtime:2.2.0 test:monitor:1.8.0 \
  org.apache.cordova:framework:10.1.1; do
  case $a in org.*) ;; *) a=androidx.$a ;; esac
  d=target/aar/$(echo "$a" | cut -d: -f2,3 | tr : -)
  [ -f "$d.aar" ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact="$a:aar" -DoutputDirectory=target/aar
  unzip -qo "$d.aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  # Debian's aapt knows neither the <id> tag nor API 31's android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S -A src/main/assets -A $CAP/assets \
  --custom-package com.getcapacitor.android --extra-packages "$P" -J target/r -F target/app.apk
