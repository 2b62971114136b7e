#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that Maven copied into target/aar, puts their
# classes on the class path (target/classes; test-scoped androidx.test ones in
# target/aar/test-classes) and runs Debian's aapt once over the app's and the libraries'
# resources: R for every package, and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$aars/test-classes" "$target/generated-sources/r"

res_dirs=(-S src/main/res)
packages=(com.pelrezo.common org.holoeverywhere.preference)
for lib in "$aars"/*.aar "$aars"/*.apklib; do
  [ -e "$lib" ] || continue
  dir=${lib%.*}
  if [ ! -d "$dir" ] || [ "$lib" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    case "$(basename "$dir")" in
      androidx.test.*) out=$aars/test-classes ;;
      *) out=$target/classes ;;
    esac
    unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  case "$(basename "$dir")" in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.pelrezo.gotyalite
PROPS
