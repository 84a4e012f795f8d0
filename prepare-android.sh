#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
# Does what the Android Gradle plugin would:
#  1. puts the AARs' classes on the class path. Maven puts no AAR there, and it resolves even system-scope
#     jars before its first plugin runs, so classes.jar and libs/*.jar of each AAR are unpacked into
#     target/classes (aar/main) or target/test-classes (aar/test);
#  2. fetches Apache Cordova's Android framework sources (npm package cordova-android);
#  3. runs aapt: R.java for the app and for the extra packages (appcompat's own R among them), and the
#     resource apk that Robolectric loads (the project's res/ overlaid on the AARs' res/, plus assets/).
# Usage: prepare-android.sh BASEDIR BUILD_DIR CORDOVA_VERSION EXTRA_PACKAGES
set -euo pipefail
base=$1 out=$2 cordova=$3 extra=$4
shopt -s nullglob

res_dirs=(-S "$base/src/main/res")
for scope in main test; do
  if [ "$scope" = main ]; then classes=$out/classes; else classes=$out/test-classes; fi
  mkdir -p "$classes"
  for aar in "$out/aar/$scope"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$classes"; done
    if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_dirs+=(-S "$dir/res"); fi
  done
done

if [ ! -d "$out/cordova/package/framework/src" ]; then
  mkdir -p "$out/cordova"
  (cd "$out/cordova" && npm pack --silent "cordova-android@$cordova" >/dev/null && tar xzf "cordova-android-$cordova.tgz")
fi

mkdir -p "$out/generated-sources/r" "$out/android"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$out/generated-sources/r" \
  -F "$out/android/resources.ap_"
