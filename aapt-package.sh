#!/bin/bash
# Compiles Android resources with Debian's aapt (v1) and prepares AAR classes for javac/kotlinc/Robolectric.
# Run by Maven (exec-maven-plugin, phase generate-sources):
#   bash aapt-package.sh <project.basedir> <project.build.directory> <file listing the AARs, ':'-separated>
# 1. unzips every AAR (in Maven's class path order) into target/aar/<artifactId-version>/
# 2. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, which javac, kotlinc and surefire use
# 3. runs aapt: app res first (highest priority), then each AAR's res as an overlay (and its assets); writes
#    target/generated-sources/r/**/R.java (app package + every library package that has resources)
#    and the compiled resource package target/resources.ap_
# 4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
base=$1 target=$2 aarlist=$3
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
manifest_package() { awk -F'package="' 'NF > 1 { split($2, a, "\""); print a[1]; exit }' "$1"; }
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar" "$target/test-classes/com/android/tools"

res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
pkgs=()
IFS=: read -r -a aars < "$aarlist" || true
for aar in "${aars[@]}"; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 compatibility of resources compiled for aapt2 (edits the copy in target/, never ~/.m2):
    #  values: <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs re-declared in a styleable
    #  other XML (layouts...): "@id/x" -> "@+id/x" (aapt v1 wants an id declared before it is referenced)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
  fi
  # library assets (e.g. libphonenumber's metadata, read by the country code picker) go into the package too
  [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ] && res_args+=(-A "$dir/assets")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(manifest_package "$dir/AndroidManifest.xml")")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

app_pkg=$(manifest_package "$manifest")
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
