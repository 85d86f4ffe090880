#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by maven-antrun-plugin in
# generate-sources): puts the classes of every AAR dependency on the class paths, and has Debian's
# aapt make the library R classes and the resource table (resources.ap_) that Robolectric reads.
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-work
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

# classes.jar and libs/*.jar of each AAR, kotlin_module files kept (kotlinc needs them)
unpack_classes() { # <aar dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # test scope lists the main AARs too; theirs are already unpacked
    [ "$1" != "$target/aars/main" ] && [ -e "$target/aars/main/$name.aar" ] && continue
    mkdir -p "$work/$name"
    unzip -q -o "$aar" -d "$work/$name"
    for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  return 0
}
unpack_classes "$target/aars/main" "$target/classes"
unpack_classes "$target/aars/test" "$target/test-classes"

# Resources of the main AARs that have an R.txt, rewritten for aapt v1 and the API 29 framework
res_args=()
packages=()
for aar in "$target/aars/main"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  [ -s "$dir/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
done
custom=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -J "$target/generated-sources/aapt" --custom-package "$custom" --extra-packages "$extra" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
