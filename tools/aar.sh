#!/usr/bin/env bash
# Build step run by Maven at generate-sources, after maven-dependency-plugin has copied the AARs to
# target/aar/main and target/aar/test. Maven puts no AAR on a class path, so each AAR's classes.jar
# is unpacked into target/classes (test AARs into target/test-classes). The manifest and every main
# AAR's res are linked by Debian's aapt into target/resources.ap_, which Robolectric loads, and the
# R classes that the libraries read at run time are compiled into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar/x target/r
res=() pkgs=()
for kind in main test; do
  out=target/classes; [ $kind = test ] && out=target/test-classes
  mkdir -p $out
  for aar in target/aar/$kind/*.aar; do
    x=target/aar/x/$kind/$(basename "$aar" .aar)
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $out
    [ $kind = main ] || continue
    if [ -d "$x/res" ]; then
      # Debian's aapt knows neither android:lStar nor aapt2's short <id name=".."/> form.
      find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
      res+=(-S "$x/res")
    fi
    [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
  done
done
mkdir -p target/r
aapt package -f -m -J target/r -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
