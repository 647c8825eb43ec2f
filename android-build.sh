#!/usr/bin/env bash
# Maven runs this in generate-sources, after copying the AARs to target/aar: it unpacks each AAR and puts its
# classes on the main (or test) class path, then has aapt build com.pelriza.R, the support libraries' R classes
# and the resources apk that Robolectric loads, and writes the config that points Robolectric at the app.
set -euo pipefail
cd "$(dirname "$0")"
t=target
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    mkdir -p $out
    for aar in $t/aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out; fi
    done
done
libs=()
for lib in appcompat-v7 support-compat coordinatorlayout; do libs+=(-S $t/aar/main/com.android.support.$lib-28.0.0/res); done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${libs[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelriza\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
