#!/bin/bash
# Usage: aapt-build.sh <basedir> <builddir> <classesdir>
# The app has a second R package, com.talridex.usbaudioplayershared, next to the manifest package.
#  1. unzips every AAR that maven-dependency-plugin copied to <builddir>/aar-files into <builddir>/aars/<name>/
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into <classesdir> (= target/classes, already on javac's and surefire's classpath)
#  3. links app res + every AAR's res with Debian aapt (v1) against framework-res.apk (API 29),
#     writing R.java for the app package and every library package, and the resource apk.
set -euo pipefail
BASE="$1"; BUILD="$2"; CLASSES="$3"
AARS="$BUILD/aars"
GEN="$BUILD/generated-sources/r"
APK="$BUILD/resources.ap_"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$AARS" "$CLASSES"
rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(); pkgs=(com.talridex.usbaudioplayershared)
for aar in "$BUILD"/aar-files/*.aar; do
  d="$AARS/$(basename "$aar" .aar)"
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt v1 fix-ups for resources written for aapt2:
    #   <id name="x"/>                          -> <item type="id" name="x"/>
    #   <attr format="f" name="android:a"/>     -> <attr name="android:a"/>   (redefining a framework attr's format)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
        's{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
         s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
         s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g'
      #   @id/x forward references in layouts etc. (aapt2 accepts them) -> @+id/x
      find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$CLASSES"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$APK"
echo "aapt: ${#res_args[@]} lib -S args, $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"
