#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into the class paths, res for aapt),
# then runs Debian's aapt to write R and the resource package that Robolectric reads.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res=(-S src/main/res)
pkgs=()
for aar in $(find $T/aars -name '*.aar' | sort); do
    dir=$T/aar/$(dirname "${aar#$T/aars/}" | tr / _)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
        # the support libraries go to the app's class path, Robolectric's own AARs to the tests'
        case "$aar" in $T/aars/com/android/*|$T/aars/android/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd $out && jar xf "$OLDPWD/$jar")
        done
        touch $T/aar/.changed
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
# aapt is skipped when neither the resources, the manifest nor the AARs changed
if [ -f $T/resources.ap_ ] && [ ! -f $T/aar/.changed ] \
    && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ | head -1)" ]; then
    exit 0
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/aar/.changed
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=today.app.a.music.strobe.pro
PROPS
