#!/bin/bash
# Puts the AARs that Maven fetched onto the class paths (their classes.jar into target/classes,
# or target/test-classes for the test ones) and runs Debian's aapt over the app's res/ and theirs,
# which makes R for every package and the binary resources (grainstorm.ap_) that Robolectric reads.
set -e
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
res=()
pkgs=()
for kind in main test; do
  dest=$target/classes
  [ $kind = test ] && dest=$target/test-classes
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd "$dest" && jar xf "$j")
    done
    [ $kind = main ] || continue
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    if [ -d "$dir/res" ]; then
      # aapt1 knows no <id name="x"/>: the same id as aapt1 writes it
      find "$dir/res" -path '*values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/aapt" -F "$target/grainstorm.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
