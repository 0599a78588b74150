#!/usr/bin/env bash
# Unpacks the AAR dependencies, makes R and the resource APK with Debian's aapt v1,
# and points Robolectric's binary resource mode at them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aarfiles/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $T/aars/$name
  [ -f $T/aars/$name/classes.jar ] && unzip -qo $T/aars/$name/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  [ -d $T/aars/$name/res ] && res+=(-S $T/aars/$name/res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aars/$name/AndroidManifest.xml | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=alnolor.instasaver.instasave
PROPS
