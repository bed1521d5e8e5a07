#!/usr/bin/env bash
# Build helper, run by Maven (exec-maven-plugin, generate-sources) after the AARs are copied to
# target/aars. Maven cannot put an AAR on a class path, so this unpacks each one, explodes its
# classes into target/classes (test-only AARs into target/test-classes), and links the app's
# res/ with every AAR's res/ through Debian's aapt into target/resources.ap_, the file Robolectric
# loads, writing the R classes of the app and the libraries to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes
rm -rf "$gen"; mkdir -p "$gen"

res=()
pkgs=()
for aar in $t/aars/all/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aar-x/$n
    out=$t/test-classes
    [ -f "$t/aars/main/$n.aar" ] && out=$t/classes
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$out"
        done
        if [ -d "$d/res" ]; then
            # aapt v1 knows neither <id name="x"/> (aapt2 only) nor android:lStar (API 31):
            # the first becomes <item type="id">, the second a local attr of the same field name.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        fi
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$fw" -S src/main/res "${res[@]}" \
    -J "$gen" --extra-packages "$extra" -F $t/resources.ap_

# R.java in src/main/java fixes the app's ids; aapt must have given exactly those (res/values/public.xml).
ours=src/main/java/uk/co/mivelia/companion/R.java
app_r=$gen/uk/co/mivelia/companion/R.java
ids() { grep -oE 'int [A-Za-z_]+ ?= ?0x[0-9a-f]+' "$1" | tr -d ' ' | sort; }
missing=$(comm -23 <(ids $ours) <(ids "$app_r"))
if [ -n "$missing" ]; then
    echo "build-res.sh: aapt did not give these ids of $ours:" >&2
    echo "$missing" >&2
    exit 1
fi
rm "$app_r"
