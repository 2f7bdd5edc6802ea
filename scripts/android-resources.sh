#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
# Maven puts no AAR on a class path, so: unpack the AARs that copy-dependencies left in
# target/aar/main and target/aar/test, put their classes into target/classes (test-only
# ones into target/test-classes), and run Debian's aapt once over the app's and the AARs'
# resources: R.java for the app and each library package that has resources into
# target/generated-sources/r, and the resource apk target/resources.ap_ that Robolectric loads.
set -euo pipefail
t=$PWD/target
res=() pkgs=()
mkdir -p "$t/aar/unpacked" "$t/classes" "$t/test-classes"
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ $scope = main ] || continue
    # A library whose R.txt is empty has no R class to generate.
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
      # aapt2-era spellings that Debian's aapt rejects, rewritten with the same meaning.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
      res+=(-S "$d/res")
    fi
  done
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
[ -d src/main/assets ] && res+=(-A src/main/assets)
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
