#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied all
# AARs to target/aar. Needs the Debian packages aapt, android-framework-res and unzip.
#  - unpacks every AAR; its classes.jar (+ libs/*.jar) go to target/classes (so they are on the
#    compile and test classpaths without further Maven configuration)
#  - aapt: R.java for this library and every AAR package -> target/generated-sources/r,
#    compiled resources + binary manifest -> target/resources.apk
#  - writes com/android/tools/test_config.properties, Robolectric's build-system API file
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/tmp"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  # an R class is only needed for AARs that have symbols (non-empty or missing R.txt)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && { [ -s "$d/R.txt" ] || [ ! -e "$d/R.txt" ]; }; then pkgs+=("$p"); fi
done
# aapt (v1) rejects some aapt2-era syntax found in AAR resources; normalise it:
#   <id name="x"/>                       -> <item type="id" name="x"/>    (lifecycle/savedstate)
#   <attr format=".." name="android:x"/> -> <attr name="android:x"/>      (constraintlayout)
#   "@id/x" forward references in layouts -> "@+id/x"                     (material 1.4)
find "$T/aar-x" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find "$T/aar-x" -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=so.plotline.insights
PROPS
