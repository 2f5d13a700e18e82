#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go on the class
# paths, their resources are packaged with the app's by aapt into target/app.apk, which Robolectric
# loads through com/android/tools/test_config.properties.
set -euo pipefail
cd target
rm -rf aar/x gen && mkdir -p aar/x gen classes test-classes/com/android/tools
res=() packages=()
for aar in aar/main/*.aar; do
  dir=aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses <id name="x"/> and the attribute android:lStar, unknown to its framework
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F app.apk
# The checked-in R.java stays the app's R; the libraries' R classes are compiled here.
rm gen/solutions/tretter/esunandroid/R.java
javac -nowarn -d classes $(find gen -name R.java)
for aar in aar/test/*.aar; do
  unzip -qo "$aar" classes.jar -d aar/x && unzip -qo aar/x/classes.jar -d test-classes
done
echo "android_resource_apk=$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
