#!/usr/bin/env bash
# Called by the pom (generate-sources) with: <java.home>
# Turns the AARs that maven-dependency-plugin copied to target/aar (deleted again at the end, so a
# changed dependency list never leaves stale AARs behind) into
#  - their classes, unpacked into target/classes (on the compile and test class paths),
#  - R.java for every library package (target/generated-sources/r) and a resource apk
#    (target/resources.ap_) made by aapt, plus the Robolectric test_config.properties,
#  - libqrm.so from stubs/*.c (the engine stand-in's JNI part) in target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${1:-$JAVA_HOME}
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
STAMP=$T/android-prep.stamp
if [ -f "$STAMP" ] && [ -d "$T/classes/androidx" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] &&
   [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res stubs -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  rm -rf "$T/aar"; echo "android-prep: up to date"; exit 0
fi
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/android-stub" "$T/classes/android" "$T/classes/androidx"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android-stub/res/values" "$T/test-manifest" "$T/native"

RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's short form <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# framework-res.apk is Android 10 (API 29). Framework attrs that are newer but used by androidx or by
# our res/manifest go into a stub "android" package with their real ids (javap -constants -cp
# android-all-*.jar 'android.R$attr'); aapt otherwise stops at "unable to find attribute android:X".
NEWER_ATTRS="lStar=0x01010647 enableOnBackInvokedCallback=0x0101066c"
{ echo '<resources>'
  for a in $NEWER_ATTRS; do
    echo "<attr name=\"${a%%=*}\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
    echo "<public type=\"attr\" name=\"${a%%=*}\" id=\"${a#*=}\"/>"
  done
  echo '</resources>'; } > "$T/android-stub/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$T/android-stub/AndroidManifest.xml"
aapt package -f -x -M "$T/android-stub/AndroidManifest.xml" -S "$T/android-stub/res" -F "$T/android-stub.apk"

# The manifest for tests also declares ComponentActivity (as compose ui-test-manifest would) for
# createComposeRule(); Robolectric takes activities from the manifest compiled into the apk.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
# app res first (wins), then every library's res as auto-added overlays
aapt package -f -m --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${RES[@]}" \
  -I "$T/android-stub.apk" -I $FW -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2>&1 | { grep -v 'ResourceType W' || true; }
# chat.qrm.R is hand-written (src/main/java/chat/qrm/R.java, ids pinned by res/values/public.xml)
rm "$T/generated-sources/r/chat/qrm/R.java"

# Robolectric reads /com/android/tools/test_config.properties from the test class path
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS

# JNI part of the engine stand-in
if ls stubs/*.c >/dev/null 2>&1; then
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" stubs/*.c -o "$T/native/libqrm.so"
fi
touch "$STAMP"
rm -rf "$T/aar"
