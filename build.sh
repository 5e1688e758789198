#!/bin/bash
# Run by the Maven build (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# support library's AARs into the class folders and makes R and the resource apk with Debian's aapt.
set -e
t=target
res=()
pkgs=jp.co.veltarix.dev
for scope in main test; do
    out=$t/classes
    if [ $scope = test ]; then out=$t/test-classes; fi
    mkdir -p $out
    for aar in $t/aar/$scope/*.aar; do
        d=$t/aar/unpacked/$(basename $aar .aar)
        mkdir -p $d
        unzip -qo $aar -d $d
        for jar in $d/classes.jar $d/libs/*.jar; do
            if [ -e $jar ]; then unzip -qo $jar -d $out; fi
        done
        if [ $scope = main ]; then
            if [ -d $d/res ]; then res+=(-S $d/res); fi
            pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
        fi
    done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages $pkgs -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.veltarix.davr
END
