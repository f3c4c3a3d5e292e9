#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, initialize phase): takes the Android parts that Maven
# can't put on a class path and makes the generated files the build and Robolectric need.
#  - unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes)
#  - runs Debian's aapt over src/main/res and the AARs' res: R sources and target/resources.ap_
#  - writes Robolectric's test_config.properties
#  - fetches Cordova's Android framework (npm package cordova-android) into target/cordova
#  - makes the key store that the API server stand-in serves and the client trusts
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aars/x"

unpack() { # $1: folder of AARs, $2: classes output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aars/x/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    # A test AAR that the app has too is already on the test class path.
    [ "$2" = "$T/test-classes" ] && [ -e "$T/aars/main/$name.aar" ] && continue
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then
        unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: only META-INF inside
      fi
    done
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

# Resources: the app's, then each runtime AAR's; R for the library package and every AAR with resources.
res_args=() packages=(jp.co.velvenia.porrima.library)
for dir in "$T"/aars/x/*/; do
  aar_name=$(basename "$dir")
  [ -e "$T/aars/main/$aar_name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=jp.dorlavex.app.jtgconnect
EOF

# Cordova's Android framework, compiled from source as the app's CordovaLib.
if [ ! -d "$T/cordova/package/framework/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
fi

# TLS key for the API server stand-in, for the names in stubs/hosts.
if [ ! -f "$T/stub-api.jks" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=geo-api.example" \
    -ext "SAN=dns:geo-api.example,dns:staging.geo-api.example,dns:facility-api.example,ip:127.0.0.1" \
    -keystore "$T/stub-api.jks" -storepass changeit -keypass changeit -storetype JKS >/dev/null 2>&1
fi
