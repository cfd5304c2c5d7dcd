#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, and runs
# Debian's aapt over src/main/res plus the AARs' res to make R and the resource apk
# that Robolectric reads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RGEN=$T/generated-sources/r
rm -rf "$T/aar" "$RGEN" && mkdir -p "$T/aar" "$RGEN" "$T/classes" "$T/test-classes"
resdirs=() ; pkgs=()
unpack() { # $1 aar, $2 classes dir
    local name dir
    name=$(basename "$1" .aar); dir=$T/aar/$name
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ]; then
        # Old aapt: no <id name=""/> and no android:lStar (API 31) in the API-29 framework.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
        resdirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for a in "$T"/aar-main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do
    if [ ! -f "$T/aar-main/$(basename "$a")" ]; then unpack "$a" "$T/test-classes"; fi
done
# The tree's own packages whose R is read: imported R classes, and the package of a file that reads R unimported.
src=src/main/java; if [ -d stubs ]; then src="$src stubs"; fi
own=$( { grep -rhoE '^import com\.garnevel\.[A-Za-z0-9_.]+\.R;?$' $src | sed -E 's/^import //; s/\.R;?$//'
         grep -rLE '^import [A-Za-z0-9_.]+\.R(;| |$)' $(grep -rlE '(^|[^.A-Za-z0-9_])R\.(string|drawable|plurals|array|font|mipmap|raw|style|xml)\.' $src) \
             | xargs -r sed -n 's/^package \([A-Za-z0-9_.]*\).*/\1/p'; } | sort -u)
pkgs+=($own)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${resdirs[@]}" \
    -F "$T/resources.ap_" -J "$RGEN" --extra-packages "$extra"
# Packages whose R.java is in the tree keep it (its ids are pinned in values/public.xml).
for r in $(git ls-files 'src/main/java/*R.java' 2>/dev/null || find src/main/java -name R.java); do
    rel=${r#src/main/java/}; rm -f "$RGEN/$rel"
done
