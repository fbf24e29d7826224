#!/bin/bash
# Run by Maven (generate-sources) from the project's root. Maven puts no AAR on a class path, so
# this unpacks each AAR's classes.jar into target/classes (target/test-classes for androidx.test),
# then has Debian's aapt make R.java and the resource apk from src/main/res and the AARs' res, and
# tells Robolectric where that apk is.
set -euo pipefail
T=target
SDK_RES=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/aar-res
res_args=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    case "$name" in androidx.test.*) out=$T/test-classes ;; esac
    unzip -p "$aar" classes.jar > $T/aar-res/classes.jar
    unzip -q -o $T/aar-res/classes.jar -d $out -x 'META-INF/*'
    if unzip -Z1 "$aar" | grep -c '^res/.\+\.' >/dev/null; then
        rm -rf "$T/aar-res/$name"
        unzip -q -o "$aar" 'res/*' -d "$T/aar-res/$name"
        res_args+=(-S "$T/aar-res/$name/res")
        packages+=("$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
    fi
done
rm -f $T/aar-res/classes.jar
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I $SDK_RES \
    -J $T/generated-sources/aapt -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=brasanex.wargame
PROPS
