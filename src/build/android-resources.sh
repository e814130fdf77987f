#!/bin/sh
# Unpacks each AAR's classes into target/classes, turns the ids in its R.txt into a values file,
# and runs Debian's aapt once to make R (the app's and each AAR's package) and target/resources.ap_.
# Arguments: the AARs' class path (':'-joined) and framework-res.apk.
set -eu
aars="$1"; framework="$2"
mkdir -p target/classes target/aar-res/values target/generated-sources/r target/aar
ids=target/aar-res/values/ids.xml
packages=""
echo '<?xml version="1.0" encoding="utf-8"?><resources>' > "$ids"
IFS=':'
for aar in $aars; do
  [ -f "$aar" ] || continue
  out=target/aar/$(basename "$aar" .aar)
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml -d "$out" 2>/dev/null || true
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d target/classes -x 'META-INF/*'
  [ -f "$out/R.txt" ] && sed -n 's/^int id \([A-Za-z0-9_]*\) .*/<item type="id" name="\1"\/>/p' "$out/R.txt" >> "$ids"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="${packages:+$packages:}$package"
done
unset IFS
echo '</resources>' >> "$ids"
# Several AARs may name the same id; aapt takes each once.
awk '!seen[$0]++' "$ids" > "$ids.tmp" && mv "$ids.tmp" "$ids"
aapt package -f -m --auto-add-overlay ${packages:+--extra-packages "$packages"} \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S target/aar-res \
  -A src/main/assets -I "$framework" -F target/resources.ap_
