#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes on the class paths, and makes R and the resource table
# (target/resources.ap_) with Debian's aapt. Robolectric finds them through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
# When the set of AARs changes, every AAR is unpacked again, so no class of a dropped one wins.
ls "$t"/aar/all > "$t/aar/list.new"
if ! cmp -s "$t/aar/list.new" "$t/aar/list"; then rm -f "$t"/classes/.unpacked-* "$t"/test-classes/.unpacked-*; fi
mv "$t/aar/list.new" "$t/aar/list"
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  # Test-only libraries go to the test class path; the rest to target/classes, which both class paths hold.
  out=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  # An AAR unpacked by an earlier build is not unpacked again.
  stamp=$out/.unpacked-$name
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -qqo "$dir/classes.jar" -d "$out" -x 'module-info.class' 'META-INF/versions/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name="x"/> nor the lStar attribute that its framework lacks.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    fi
    touch "$stamp"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obletec.hermex
PROPS
