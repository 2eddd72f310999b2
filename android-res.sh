#!/usr/bin/env bash
# Resource step for a Maven Android build (run by exec-maven-plugin in generate-sources).
#  - explodes classes.jar (+ libs/*.jar) of every unpacked .aar into target/classes
#    (test-only aars into target/test-classes), so javac/kotlinc/surefire see them;
#  - runs aapt over the app res + every aar's res (overlays), writing R.java for the
#    app package and every library package into target/generated-sources/r and the
#    compiled resources into target/resources.ap_ (read by Robolectric binary mode).
# Usage: android-res.sh <basedir> <builddir> <framework-res.apk> [excluded:packages]
set -euo pipefail
BASE=$1; OUT=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}; EXCLUDE=${4:-}
AARS=$OUT/aars; AARS_TEST=$OUT/aars-test; GEN=$OUT/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$OUT/classes" "$OUT/test-classes" "$GEN"
# unzip each copied .aar into a folder of the same name (once)
for dir in "$AARS" "$AARS_TEST"; do
  for a in "$dir"/*.aar; do
    [ -f "$a" ] || continue
    [ -d "${a%.aar}" ] && continue
    unzip -qo "$a" -d "${a%.aar}"
    # aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
    if [ -d "${a%.aar}/res" ]; then
      # and aapt1 rejects a format= on a framework attr reference (<attr format="float" name="android:alpha"/>)
      find "${a%.aar}/res" -path '*/values*/*.xml' -exec \
        sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
                  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      # aapt2 accepts a forward @id/x to an id declared later in the same layout, aapt1 doesn't (material 1.4 timepicker)
      find "${a%.aar}/res" -path '*/layout*/*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
  done
done
# explode a jar into a class dir; keep each META-INF/*.kotlin_module (kotlinc needs it to find
# top-level functions such as core-ktx extensions) under a unique name so that aars don't clobber each other
explode() {
  local jar=$1 dest=$2 tag=$3 m
  unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' -d "$dest"
  for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
    mkdir -p "$dest/META-INF"; unzip -p "$jar" "$m" > "$dest/META-INF/$tag-$(basename "$m")"
  done
  return 0
}
res_args=(); pkgs=()
for d in "$AARS"/*/; do
  [ -d "$d" ] || continue
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && explode "$j" "$OUT/classes" "$(basename "$d")"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then res_args+=(-S "${d}res"); fi
  [ -f "$d"AndroidManifest.xml ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  if [ -n "$p" ] && [[ ":$EXCLUDE:" != *":$p:"* ]]; then pkgs+=("$p"); fi
done
# aars only reachable in test scope (e.g. androidx.test:monitor pulled by Robolectric)
for d in "$AARS_TEST"/*/; do
  [ -d "$d" ] || continue
  [ -d "$AARS/$(basename "$d")" ] && continue
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && explode "$j" "$OUT/test-classes" "$(basename "$d")"
  done
done
pkgs+=(com.melmemex.library com.melmemex.share)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"
