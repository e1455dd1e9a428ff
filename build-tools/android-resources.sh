#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# to target/aar/main (compile scope) and target/aar/test (test scope only). Args: basedir builddir jar-tool
#  1. classes.jar (+ libs/*.jar): main AARs -> target/classes, test AARs -> target/test-classes
#  2. aapt: app res + AAR res -> R.java (app + each library package) and target/android/resources.ap_
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}; JAR=${3:-jar}   # the JDK's jar tool: unzip may be absent
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt or $FRAMEWORK missing: run .ci/run, or apt-get install -y aapt android-framework-res" >&2; exit 1
fi
GEN=$OUT/generated-sources/aapt
rm -rf "$GEN" "$OUT/android"; mkdir -p "$GEN" "$OUT/android" "$OUT/classes" "$OUT/test-classes"
unjar() { mkdir -p "$2"; (cd "$2" && "$JAR" xf "$1"); }   # unjar ABSOLUTE_FILE DIR

res_args=(-S "$BASE/src/main/res"); pkgs=()   # the app's res first: earlier -S wins
for aar in "$OUT"/aar/main/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unjar "$aar" "$d"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$OUT/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$OUT/classes"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  # a library with a non-empty R.txt reads its own R class at run time -> aapt must write it
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}; rm -rf "$d"; unjar "$aar" "$d"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$OUT/test-classes"
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$BASE/src/main/assets" -I "$FRAMEWORK" -J "$GEN" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F "$OUT/android/resources.ap_"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, $(find "$GEN" -name R.java | wc -l) R.java files, $OUT/android/resources.ap_"
