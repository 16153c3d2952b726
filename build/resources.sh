#!/usr/bin/env bash
# Does the Android build's resource steps with Debian's aapt, run by Maven at generate-sources:
# unpacks the AARs' classes onto the class paths, builds the countries asset from the npm
# packages, and packages src/main/res with the AARs' res into one resource apk, writing the
# library R classes. Usage: resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"

# The AARs' classes.jar and libs/*.jar go into target/classes, the test AARs' into test-classes.
unpack() {
  local aar=$1 into=$2 name
  name=$(basename "$aar" .aar)
  rm -rf "${work:?}/$name" && mkdir -p "$work/$name"
  unzip -qo "$aar" -d "$work/$name"
  for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$into" -x 'META-INF/MANIFEST.MF'
  done
  return 0
}
for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/all/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Natural Earth 1:110m countries, with the rings cut at the antimeridian and kept in degrees.
if [ ! -s "$target/assets/countries.geojson" ]; then
  (cd "$base" && npm ci --no-audit --no-fund --loglevel=error)
  "$base/node_modules/.bin/topo2geo" countries=- < "$base/node_modules/world-atlas/countries-110m.json" \
    | "$base/node_modules/.bin/geoproject" 'd3.geoEquirectangular().scale(180 / Math.PI).translate([0, 0]).reflectY(true)' \
    > "$target/assets/countries.geojson.part"
  mv "$target/assets/countries.geojson.part" "$target/assets/countries.geojson"
fi

# Debian's framework-res.apk is API 29: a tiny "android" package adds the two newer attributes.
overlay=$target/android-overlay
mkdir -p "$overlay/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$overlay/AndroidManifest.xml"
cat > "$overlay/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$overlay/AndroidManifest.xml" -S "$overlay/res" -F "$target/android-overlay.apk"

# The main AARs' res, with AAPT2's <id name="x"/> shorthand rewritten for aapt 1.
res=() packages=()
for dir in "$work"/*/; do
  name=$(basename "$dir")
  [ -f "$aars/main/$name.aar" ] || continue
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
mapfile -t packages < <(printf '%s\n' "${packages[@]}" | sort -u)
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$target/android-overlay.apk" \
  -S "$base/src/main/res" "${res[@]}" -A "$target/assets" -F "$target/resources.ap_" \
  -m -J "$target/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra"
