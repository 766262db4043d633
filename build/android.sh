#!/usr/bin/env bash
# Android side of the Maven build: unpacks the AARs that Maven fetched into target/aar
# (and target/aar-test), puts their classes on the class paths, links the app's and the
# libraries' resources with Debian's aapt into R classes and a resources .ap_, and tells
# Robolectric where that .ap_ and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/unpacked

# unzip's 11 means the jar holds nothing but META-INF.
unzip_classes() { unzip -qqo "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }

res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/unpacked/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip_classes "$jar" $T/classes; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages+=("$pkg")
  # androidx.core's resources clash with support-compat's, which carry the same names.
  if [ -d "$dir/res" ] && [ "$name" != androidx.core.core-1.0.0 ]; then res_args+=(-S "$dir/res"); fi
done
for aar in $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > $T/unpacked/test.jar
  unzip_classes $T/unpacked/test.jar $T/test-classes
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.valrebex.notes2019 | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/notes2019.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/notes2019.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valrebex.notes2019
PROPS
