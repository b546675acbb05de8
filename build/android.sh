#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar into target/classes and, for a
# module with src/main/AndroidManifest.xml, makes R and the resource apk with Debian's aapt and the
# test_config.properties through which Robolectric finds them. Run from the module's folder.
set -euo pipefail
t=target
mkdir -p $t/classes $t/aar-unpacked $t/generated-sources/r
for aar in $t/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && { unzip -q -o "$j" -d $t/classes -x 'META-INF/*' || [ $? = 11 ]; }
    done
  fi
done
[ -f src/main/AndroidManifest.xml ] || exit 0
args=(); pkgs=()
[ -d src/main/res ] && args+=(-S src/main/res)
for d in $t/aar-unpacked/*; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
