#!/usr/bin/env bash
# Build step (Maven generate-sources): unpacks the AAR dependencies, packages the resources with
# aapt, generates the libraries' R classes, checks the hand-written de.norrorix.R against the
# packaged table and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE="$PWD"
T="$BASE/target"
CAP="$BASE/node_modules/@capacitor/android/capacitor/src/main"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/aars" "$T/classes" "$T/assets" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"

res_dirs=(-S "$BASE/src/main/res" -S "$CAP/res")
packages="com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications"
IFS=":" read -ra aars < "$T/aars.txt" || true
for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$T/aars/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt 1 reads neither aapt2's <id name="x"/> nor android:lStar (not in API 29's framework).
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || [ -s "$dir/R.txt" ]; then
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

rm -f "$T/classes/module-info.class"
rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r "$CAP/assets/." "$T/assets/"
cp -r "$BASE/src/main/assets/." "$T/assets/"

# API 29's framework (aapt 1's -I) has no android:localeConfig (API 33); the packaged copy drops it,
# Robolectric reads the manifest with it.
sed "s/ android:localeConfig=\"[^\"]*\"//" "$BASE/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
    -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${res_dirs[@]}" -A "$T/assets" \
    -J "$T/generated-sources/aapt" --extra-packages "$packages" \
    -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/de/norrorix/R.java"

# Every resource of the app that the packaged table holds must have the id that R.java gives.
aapt dump resources "$T/resources.ap_" > "$T/resources.txt"
status=0
type=""
while IFS= read -r line; do
    if [[ "$line" =~ public\ static\ final\ class\ ([a-z]+) ]]; then
        type="${BASH_REMATCH[1]}"
    elif [[ "$line" =~ public\ static\ int\ ([A-Za-z0-9_]+)\ =\ (0x[0-9a-f]+) ]]; then
        field="${BASH_REMATCH[1]}"
        expected="${BASH_REMATCH[2]}"
        packaged="$(grep -E "resource 0x[0-9a-f]+ de\.norrorix:$type/${field//_/[._]}:" "$T/resources.txt" | head -1 | sed 's/.*resource \(0x[0-9a-f]*\).*/\1/' || true)"
        if [ -n "$packaged" ] && [ "$packaged" != "$expected" ]; then
            echo "R.$type.$field is $expected in R.java but $packaged in the packaged table" >&2
            status=1
        fi
    fi
done < "$BASE/src/main/java/de/norrorix/R.java"
[ "$status" = 0 ] || exit 1

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=de.norrorix
PROPS
