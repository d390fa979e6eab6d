#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): puts the AARs' classes on the class paths, has
# Debian's aapt make R and the resource apk that Robolectric reads, and builds the native stand-in.
# Arguments: the build directory and the JDK's java.home.
set -euo pipefail
target=$1; jdk=$2; base=$(cd "$(dirname "$0")/.." && pwd)
cd "$target"
rm -rf aar-x aar-test-classes generated-sources/r lstar && mkdir -p aar-x classes aar-test-classes generated-sources/r jni lstar/res/values
res=(); packages=()
for aar in aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir=aar-x/$name
  mkdir -p "$dir" && (cd "$dir" && "$jdk/bin/jar" xf "../../$aar")
  # The runtime AARs go on every class path; the test-only ones (androidx.test) on surefire's.
  if [ -f "aar/main/$name.aar" ]; then out=classes; else out=aar-test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$out" && "$jdk/bin/jar" xf "../$jar"); fi
  done
  if [ "$out" = classes ] && [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/>.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f classes/META-INF/MANIFEST.MF aar-test-classes/META-INF/MANIFEST.MF

# android:lStar (API 31) is missing from Debian's Android 10 framework-res: a tiny package declares it
# under its real id.
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar/lstar.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 \
  | { grep -v -e 'entry index(1607)' -e 'entry count inconsistent' || true; }
test -f resources.ap_

gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o jni/libGetAccessKey.so "$base/stubs/jni/GetAccessKey.c"
