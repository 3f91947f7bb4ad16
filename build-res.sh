#!/bin/bash
# Unpack AARs (target/aar, copied by maven-dependency-plugin), merge their classes into
# target/classes, and compile all resources with Debian's aapt (v1) into R.java + resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target; A=$T/aar; U=$T/aar-unpacked; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$GEN"; mkdir -p "$U" "$T/classes" "$GEN"
S=(); PKGS=()
for aar in "$A"/*.aar; do
  n=$(basename "$aar" .aar); d=$U/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  # classes (also for libs without res) + any bundled libs/*.jar
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' >/dev/null; fi; done
  # library R class: only if the lib has resources symbols
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && PKGS+=("$p")
  fi
  # aapt v1 cannot parse <id name=.../>; libs whose only values are such ids
  # (lifecycle-runtime, lifecycle-viewmodel, savedstate) are skipped, their ids live in src/main/res/values/ids.xml
  if [ -d "$d/res" ] && ! grep -q '<id name=' "$d/res/values/values.xml" 2>/dev/null; then
    S+=(-S "$d/res")
  fi
done
# test-only AARs (robolectric needs androidx.test:monitor classes): classes into target/test-classes
mkdir -p "$T/test-classes"
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$U/test-$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*' >/dev/null; fi
done
# com.almebex.app.lib gets its R from the same resources; androidx.cardview's R is committed
EXTRA=$(printf '%s\n' com.almebex.app.lib "${PKGS[@]}" | sort -u | grep -vx 'com.pelnodex\|androidx.cardview' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA"
