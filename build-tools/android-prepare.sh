#!/usr/bin/env bash
# Prepares the Android parts of the Maven build: source lists, AAR classes, resources and R.
# Usage: android-prepare.sh <app package> <excluded sources (paths from the project root)>
set -euo pipefail
cd "$(dirname "$0")/.."
PKG="$1"; EXCLUDED="${2:-}"
T=target
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/java-sources"

# 1. Sources: everything under src/main/java and stubs/libs, less the excluded list.
printf '%s\n' $EXCLUDED | sort > "$T/excluded.txt"
{ find src/main/java -name '*.kt' -o -name '*.java'; if [ -d stubs/libs ]; then find stubs/libs -name '*.kt' -o -name '*.java'; fi; } \
  | sort | comm -23 - "$T/excluded.txt" > "$T/main-sources.txt"
rm -rf "$T/java-sources" && mkdir -p "$T/java-sources"
grep '\.java$' "$T/main-sources.txt" | while read -r f; do
  rel="${f#src/main/java/}"; rel="${rel#stubs/libs/}"
  mkdir -p "$T/java-sources/$(dirname "$rel")" && cp "$f" "$T/java-sources/$rel"
done

# 2. AARs: unzip each, put its classes on the class path (target/classes).
RES_DIRS=()
LIB_PKGS=()
for aar in "$T"/aars/main/*.aar; do
  d="${aar%.aar}"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
    if [ -d "$d/res" ]; then
      # aapt v1 with the API 29 framework: rewrites of what it cannot read.
      rm -rf "$d"/res/*-v3[0-9] "$d"/res/*-v3[0-9]-*
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[a-z|]+" name="(android:[A-Za-z]+)"\s*/>|<attr name="\1"/>|g' \
        -e 's|<attr name="(android:[A-Za-z]+)" format="[a-z|]+"\s*/>|<attr name="\1"/>|g' \
        -e 's|<dimen name="([^"]+)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ]; then RES_DIRS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    LIB_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Test-only AARs (e.g. androidx.test:monitor): classes onto the test class path.
mkdir -p "$T/test-classes"
for aar in "$T"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$T/aars/main/$(basename "$aar")" ] && continue
  d="${aar%.aar}"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/test-classes"; fi
    touch "$d/.done"
  fi
done

# 3. aapt: R.java for the app and the resource APK that Robolectric reads.
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
GEN="$T/generated-sources/aapt"
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES_DIRS[@]}" "${ASSETS[@]}" \
  -J "$GEN" -F "$T/resources.ap_"
APP_R="$GEN/${PKG//.//}/R.java"
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$APP_R"
KINDS=$(sed -n -E 's/^    public static class ([a-z_]+) \{/\1/p' "$APP_R")

# 4. R for each library package and for the app's second package: the app's ids through subclasses.
for p in $(printf '%s\n' "${LIB_PKGS[@]}" "$PKG.roland" | sort -u); do
  [ "$p" = "$PKG" ] && continue
  f="$GEN/${p//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"; echo "  private R() {}"
    for k in $KINDS; do echo "  public static final class $k extends $PKG.R.$k { private $k() {} }"; done
    echo "}"; } > "$f"
done
find "$GEN" -name R.java | sed 's|^|'"$(pwd)"'/|' >> "$T/main-sources.txt"
