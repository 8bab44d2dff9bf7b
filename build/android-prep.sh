#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin) and runs Debian's aapt:
# classes into target/classes (test AARs into target/test-classes), R classes for the app and
# the support packages into target/generated-sources/r, the resource table into
# target/resources.ap_, and the Robolectric config that points at them.
set -euo pipefail
target=$1
package=$2
base=$(cd "$target/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" \
    "$aars/res" "$base/src/main/assets"
unpack() {  # unpack <aar> <class dir>
    local jar
    jar=$(mktemp)
    unzip -p "$1" classes.jar > "$jar"
    unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    rm -f "$jar"
}
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$target/classes"
    name=$(basename "$aar" .aar)
    rm -rf "$aars/res/$name"
    unzip -qo "$aar" 'res/*' -d "$aars/res/$name" 2>/dev/null || true
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done
libs=(appcompat-v7 support-compat recyclerview-v7 coordinatorlayout)
res_args=(-S "$base/src/main/res")
for lib in "${libs[@]}"; do
    res_args+=(-S "$aars/res/com.android.support.$lib/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
