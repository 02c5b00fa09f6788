#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to $TARGET/aar-files into what kotlinc, javac and Robolectric use:
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into $TARGET/classes (on the compile and the test class path)
#  2. Debian's aapt compiles the app's res + every AAR's res into $TARGET/resources.ap_ and writes an R.java for every
#     library package; the app's own R is src/main/java/dev/tasks/app/R.java, whose ids res/values/public.xml pins
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
TARGET=$1; PKG=$2; FRAMEWORK_RES=$3
BASEDIR=$(cd "$(dirname "$0")/.." && pwd)
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$TARGET/aar" "$TARGET/generated-sources/r"
mkdir -p "$TARGET/aar" "$TARGET/classes" "$TARGET/generated-sources/r" "$TARGET/test-classes/com/android/tools"

res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for f in "$TARGET"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$TARGET/aar/$n"
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$TARGET/classes"; fi
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 only knows the API-29 framework: drop or replace what newer libraries refer to
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g'
    { grep -rl '@android:color/system_' "$d/res" || true; } | xargs -r sed -i -E 's|@android:color/system_[a-z0-9_]+|#ff7f7f7f|g'
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's|<id name="([^"]+)"\s*/>|<item name="\1" type="id"/>|g'
    res_args+=(-S "$d/res")
  fi
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$TARGET/generated-sources/r" --extra-packages "$extra" \
  -F "$TARGET/resources.ap_"
# The app's R is first-commit code: the compiled ids must be the ones it holds.
made="$TARGET/generated-sources/r/${PKG//.//}/R.java"
for line in $(grep -oE 'int [a-zA-Z_]+ = [0-9]+' "$BASEDIR/src/main/java/${PKG//.//}/R.java" | sed 's/int //; s/ = /=/'); do
  name=${line%=*}; id=$(printf '0x%08x' "${line#*=}")
  grep -qE "int $name=$id;" "$made" || { echo "resource $name is not $id in the compiled resources" >&2; exit 1; }
done
rm "$made"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prepare: ${#pkgs[@]} AARs, R for ${#pkgs[@]} library packages"
