#!/usr/bin/env bash
# Makes R and the resource package that Robolectric loads, and puts the AARs' classes on the class path.
# Runs from Maven (generate-sources) after the AARs were copied into target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=()
for file in $t/aars/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    # Debian's aapt refuses <id name="x"/> in values files.
    find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<\/id>/<\/item>/g' {} +
    # The test AARs (monitor, espresso-idling-resource) reach the tests through surefire's class path.
    case "$aar" in
        */monitor/|*/espresso-idling-resource/) ;;
        *) [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes ;;
    esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pelmerio.airgood
PROPS
