#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar/main and
# target/aar/test (classes into target/classes or target/test-classes), then links the app's resources
# with theirs through aapt 1: R classes in target/aapt/r and the resource table for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes aapt/r aar/x tmp
res=() pkgs=()
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  for aar in aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "aar/main/$name.aar" ] && continue
    dir=aar/x/$name
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    if [ -d "$dir/res" ]; then
      # aapt 1 knows no <id name=> tag, and Debian's framework (API 29) has no android:lStar
      grep -rlE '<id |</id>' "$dir/res" | xargs -r sed -i -E 's#<id #<item type="id" #g; s#</id>#</item>#g' || true
      grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
      res+=(-S "$dir/res")
    fi
    [ -f "$dir/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  done
done
# the manifest for Robolectric also declares the ComponentActivity that the compose test rule starts
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>#' \
  ../src/main/AndroidManifest.xml > aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M aapt/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J aapt/r -F aapt/resources.ap_
