#!/bin/bash
# Run by maven-antrun-plugin in generate-sources (after maven-dependency-plugin copied the AARs).
# 1) unpacks each AAR; its classes go to target/classes (test AARs: target/test-classes)
# 2) aapt: R.java for the app and every AAR package + target/resources.ap_ (with src/main/assets), linked against
#    API 34's framework resource table from android-all 14 (Debian's framework-res.apk is
#    API 29 and lacks android:lStar etc.; aapt 10 cannot parse android-all 15's table)
# (Robolectric finds target/resources.ap_ via src/test/resources/com/android/tools/test_config.properties)
set -euo pipefail
T=target
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

rm -rf $T/aars && mkdir -p $T/aars $T/classes $T/test-classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    [ $scope = test ] && rm -rf "$d"/res   # test AARs: classes only
  done
done

# aapt 1 does not know some AAPT2-era syntax found in current AARs; rewrite it:
#  <id name=".."/> -> <item type="id" name=".."/>        (activity, lifecycle, savedstate)
#  <attr format=".." name="android:x"/> -> no format      (constraintlayout 2.1.x)
#  <macro name="m">v</macro> + @macro/m -> inline v       (material 1.12)
#  forward "@id/x" in layouts/xml -> "@+id/x"             (material 1.12)
#  <dimen name="d">30%</dimen> -> <item type="dimen" format="fraction">  (material 1.12)
for r in $T/aars/*/res; do
  [ -d "$r" ] || continue
  grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$r" --include='*.xml' | xargs -r sed -i -E \
    's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' || true
  grep -rlE '<dimen name="[^"]*">[-0-9.]+%</dimen>' "$r" --include='*.xml' | xargs -r sed -i -E \
    's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' || true
  find "$r" -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 -r grep -lZ '"@id/' | xargs -0 -r sed -i 's|"@id/|"@+id/|g' || true
  if grep -q '<macro name=' "$r/values/values.xml" 2>/dev/null; then
    sed -n -E 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1(["<])|\2\\1|g#p' "$r/values/values.xml" > "$r/../macros.sed"
    sed -i '/<macro name=/d' "$r/values/values.xml"
    grep -rl '@macro/' "$r" | xargs -r sed -i -E -f "$r/../macros.sed" || true
  fi
done

# all AAR classes share target/classes: two modules with the same META-INF/*.kotlin_module
# name would hide one module's top-level functions from kotlinc
dups=$(for j in $T/aars/*/classes.jar; do unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true; done | sort | uniq -d)
[ -z "$dups" ] || echo "WARNING: duplicate kotlin_module names: $dups" >&2

FW=$T/android-fw/framework-res.apk
[ -f "$FW" ] || (cd $T/android-fw && jar --create --file framework-res.apk --no-manifest -0 AndroidManifest.xml resources.arsc)

res_args=(-S src/main/res)
pkgs=()
for d in $T/aars/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# the app's own code reads R from these packages as well
pkgs+=(app.ads app.followlist app.mentions flipboard.activities flipboard.app flipboard.gui res resources app core qh app.resources resource app.res app.zenvevik flipboard flipboard.core app.core ui strings main design common app.zenvevik.design app.theme app.design)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" "${res_args[@]}" -A src/main/assets -I "$FW" \
  -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.ap_

