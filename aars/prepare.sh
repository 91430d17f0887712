#!/bin/bash
# Unpacks the AARs copied to target/aar and target/test-aar, merges their classes into
# target/aars.jar and target/test-aars.jar, and runs Debian's aapt (v1) over the app's resources
# and the AARs' to make R.java for the app and every AAR package (target/gen) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
root=../..
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf unpacked gen classes test-classes
mkdir -p unpacked gen classes test-classes

# unpack <aar or jar> <classes dir>
unpack() {
    local name dir
    name=$(basename "$1")
    dir=unpacked/${name%.*}
    if [[ $1 == *.jar ]]; then
        (cd "$2" && jar xf "../$1")
    else
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [[ -f $jar ]] && (cd "$2" && jar xf "../$jar")
        done
    fi
    # Keeps META-INF/*.kotlin_module: kotlinc finds top-level functions (core-ktx) through them.
    rm -f "$2"/META-INF/MANIFEST.MF "$2"/META-INF/*.SF "$2"/META-INF/*.RSA
}

for aar in aar/*; do unpack "$aar" classes; done
for aar in test-aar/*; do unpack "$aar" test-classes; done
jar cf aars.jar -C classes .
jar cf test-aars.jar -C test-classes .

# aapt v1 does not read three aapt2-era forms in these resources.
res_dirs=()
packages=()
for dir in unpacked/*; do
    [[ -f $dir/AndroidManifest.xml ]] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [[ -d $dir/res ]] || continue
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $root/src/main/AndroidManifest.xml -I $framework \
    -S $root/src/main/res "${res_dirs[@]}" \
    -J gen --extra-packages "$extra" -F resources.ap_
