#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied and runs aapt over common's resources.
#   android-res.sh lib <module>  common: AAR classes into target/classes, R sources into target/generated-sources/r
#   android-res.sh app <module>  wear/phone: test AAR classes, target/resources.ap_ for Robolectric
#                                from the module's own manifest, and Robolectric's test_config.properties
set -euo pipefail
mode=$1
mod=$(cd "$2" && pwd)
common=$(cd "$mod/../common" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # <folder of .aar files> <classes folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
  done
}

collect() {
  # The same -S order in every module gives the same resource ids as common's R.
  res=(-S "$common/src/main/res")
  pkgs=com.jalnetra.wearlibrary
  for d in "$common"/target/aar/*/; do
    if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
      res+=(-S "${d}res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
}

if [ "$mode" = lib ]; then
  unpack "$mod/target/aar" "$mod/target/classes"
  collect
  mkdir -p "$mod/target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -J "$mod/target/generated-sources/r" -M "$mod/src/main/AndroidManifest.xml" \
    "${res[@]}" --extra-packages "$pkgs" -I "$fw" --output-text-symbols "$mod/target"
else
  unpack "$mod/target/aar-test" "$mod/target/test-classes"
  collect
  aapt package -f --auto-add-overlay -M "$mod/src/main/AndroidManifest.xml" "${res[@]}" -A "$common/src/main/assets" \
    -I "$fw" -F "$mod/target/resources.ap_"
  mkdir -p "$mod/target/test-classes/com/android/tools"
  cat > "$mod/target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$mod/target/resources.ap_
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_custom_package=com.jalnetra.wearphotos
PROPS
fi
