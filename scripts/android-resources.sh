#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (app/ for the app, test/ for Robolectric's),
# puts their classes on the compile and test class paths, and makes R with aapt for the app and
# every app AAR package.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/aapt" "$target/aapt"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/aapt" "$target/aapt" \
  "$target/classes" "$target/test-classes"

unpack() { # aar, classes folder
  local dir="$target/aar-unpacked/$(basename "$1" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$(realpath "$OLDPWD/$1")")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$(realpath "$OLDPWD/$j")")
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  echo "$dir"
}

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/app/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 does not take the shorthand <id name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/app/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

# aapt1 knows the API-29 framework only, where foregroundServiceType has no "microphone" (API 30):
# it links a copy of the manifest without that attribute; Robolectric reads the manifest itself.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/aapt/resources.ap_"
