#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path, so this unpacks the
# AARs that the build copied to target/aar/main and target/aar/test, puts their classes where javac
# and surefire see them, and makes R and the resources file (target/resources.ap_) with Debian's
# aapt, linked against Debian's framework-res.apk (both installed here where missing). It then tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar/unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt > /dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets
res=()
pkgs=()
for kind in main test; do
    for aar in "$T/aar/$kind"/*.aar; do
        name=$(basename "$aar" .aar)
        if [ "$kind" = test ] && [ -f "$T/aar/main/$name.aar" ]; then
            continue
        fi
        dir="$X/$kind-$name"
        out=$T/classes
        [ "$kind" = test ] && out=$T/test-classes
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # aapt 10 rejects <id name="x"/> in values; the same id written the older way.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
            pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.velbemex.android.eclear
PROPS
