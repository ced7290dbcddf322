#!/usr/bin/env bash
# Run by Maven at generate-sources, once the AndroidX AARs lie in target/aar/main and target/aar/test:
# puts each AAR's classes into the class folder (test AARs into the test one), then has Debian's
# aapt build the resource table (target/resources.ap_) and the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() packages=()
for kind in main test; do
  classes=target/classes
  [ $kind = main ] || classes=target/test-classes
  mkdir -p $classes
  for aar in target/aar/$kind/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
    done
    [ $kind = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt knows neither the <id> tag nor android:lStar (API 31).
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# The app's own R.java, with its pinned ids, is in src/main/java.
rm target/generated-sources/r/com/ap/autoproshno/R.java
