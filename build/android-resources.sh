#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the classes of the AARs in $1 (test-only
# ones in $1/test) onto the class paths, then links Capacitor's ($2) and every AAR's res/ and assets/
# with Debian's aapt2 into the R classes and the resource apk that Robolectric loads, under the host
# app's manifest $3 (Robolectric reads the manifest from the apk).
set -euo pipefail
aars=$1 capacitor=$2 manifest=$3 target=target work=target/aapt2
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/compiled" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

aapt2 compile --dir "$capacitor/res" -o "$work/compiled/capacitor.zip"
overlays=() assets=(-A "$capacitor/assets") packages=com.getcapacitor.android
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
    dir=$work/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [[ $aar == "$aars/test/"* ]] && classes=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [[ $aar == "$aars/test/"* ]] && continue
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/compiled/${dir##*/}.zip"
        overlays+=(-R "$work/compiled/${dir##*/}.zip")
    fi
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done

aapt2 link -I "$aars"/platform/android-all-*.jar --manifest "$manifest" \
    --auto-add-overlay "$work/compiled/capacitor.zip" "${overlays[@]}" "${assets[@]}" \
    --extra-packages "$packages" --java "$target/generated-sources/r" -o "$target/resources.ap_" \
    2> >(grep -v "Unknown chunk type '200'" >&2)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=clinic.felt.embeddedcare
PROPERTIES
