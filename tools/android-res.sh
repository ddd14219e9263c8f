#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes,
# and runs Debian's aapt over the app's res and every AAR's res to make R.java and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "missing $tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p target/classes target/generated-sources/r
args=(-S src/main/res)
[ -d src/main/assets ] && args+=(-A src/main/assets)
packages=()
for aar in target/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf target/r-new && mkdir -p target/r-new
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${args[@]}" ${extra:+--extra-packages "$extra"} -J target/r-new -F target/resources.ap_
# Copy an R.java only when it changed, so that javac has nothing to do on a rebuild.
(cd target/r-new && find . -name R.java) | while read -r f; do
  mkdir -p "target/generated-sources/r/$(dirname "$f")"
  cmp -s "target/r-new/$f" "target/generated-sources/r/$f" || cp "target/r-new/$f" "target/generated-sources/r/$f"
done
