#!/usr/bin/env bash
# Build step for the Android parts that Maven lacks: unpacks every AAR library of target/aar into
# target/classes, then runs aapt once over the app's res and every AAR's res, writing the R classes
# (target/generated-sources/r) and the packaged resources (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # exit code 11: a jar with nothing outside META-INF
    [ ! -f "$j" ] || unzip -q -o "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # the me.dm7 R classes are committed with fixed ids (res/values/public.xml)
    case $p in me.dm7.*) ;; *) pkgs+=("$p") ;; esac
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
# the committed Manifest class stands for the one aapt writes
rm -f $t/generated-sources/r/com/garredor/rainbow/idj/Manifest.java
